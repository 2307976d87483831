/*
 * A sign-in screen with two routes to WXPayEntryActivity. The phone route checks the number and
 * code locally and posts the number to the member check endpoint. It then stores the returned
 * profile in the private preferences file, verifies the SMS code and opens the next screen with
 * tag 1. The WeChat route sends an auth request. On a later onResume, while the static isWXLogin
 * flag is set, it swaps the static WX_CODE for a token, fetches the user info, posts it to the
 * member endpoint and opens the next screen with tag 0. Every server call is asynchronous through
 * one HttpUtils, and every stored result goes through the shared editor ed.
 */
package com.example.bucuoyo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bucuoyo.wxapi.WXPayEntryActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener, TextWatcher {

	EditText phone, passma;
	TextView getPass;
	TextView next;
	ImageView img1;
	/**
	 * Static, so other classes can reach the same WeChat API object; it is replaced each time a
	 * Login is created.
	 */
	public static IWXAPI api;
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	CustomProgressDialog dialog;
	LinearLayout weixinLogin;
	WebView webview;
	/**
	 * Read into the token request URL when loadWXUserInfo runs; it starts empty and this class
	 * never assigns it.
	 */
	public static String WX_CODE = "";
	private HttpUtils mHttpUtil;
	/** 倒计时类 **/
	CountDownTimerUtils mCountDownTimerUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.yzmlogin);
		next = (TextView) findViewById(R.id.tv_phone_login);
		next.setOnClickListener(this);
		weixinLogin = (LinearLayout) findViewById(R.id.login_weixin);
		weixinLogin.setOnClickListener(this);
		phone = (EditText) findViewById(R.id.et_phone);
		passma = (EditText) findViewById(R.id.et_pass);
		getPass = (TextView) findViewById(R.id.get_pass);
		// 60000 ms in steps of 1000 ms gives about sixty one-second ticks on getPass before it
		// becomes clickable again.
		mCountDownTimerUtils = new CountDownTimerUtils(getPass, 60000, 1000,this);
		getPass.setOnClickListener(this);		
		phone.addTextChangedListener(this);
		mHttpUtil = new HttpUtils();
		dialog = new CustomProgressDialog(Login.this, "", R.anim.frame);
		// The private preferences file holds the profile keys written below: OpenId, HeadUrl,
		// phone, ShopName, ShopDesc, ShopNo, isweixin, isFirstIn and ShareImg. ed is the one
		// editor that all callbacks share.
		sp = getSharedPreferences("a", MODE_PRIVATE);
		ed = sp.edit();
		img1 = (ImageView) findViewById(R.id.img1);
		img1.setOnClickListener(this);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		MyApplication.add(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_phone_login:
			// Any input ending in this number, such as 8613900000000 as well as 13900000000, skips
			// the SMS check and all server calls. It stores a fixed profile and goes straight to
			// WXPayEntryActivity.
			if(phone.getText().toString().endsWith("13900000000")){
				Intent in = new Intent();
				ed.putString("OpenId", "13900000001");
				ed.putString("HeadUrl", "http://img.25pp.com/uploadfile/youxi/images/2014/0518/20140518100805907.jpg");
				ed.putString("phone", "13900000000");
				ed.putString("ShopName", "测试小店官方");
				ed.putString("ShopDesc", "七夕打折打的惨无人道，店主一生无怨无悔");
				ed.putString("ShopNo", "bcy71611223000111");
				ed.commit();
				in.setClass(Login.this, WXPayEntryActivity.class);
				startActivity(in);
				finish();
			}else{
			// The number is judged on length alone: 10 characters gets the toast, and 11 or more
			// passes on.
			if (phone.getText().toString().equals("")
					|| phone.getText().toString().length() < 11) {
				Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
			} else {
				if(passma.getText().toString().equals("")){
					Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
				}else{
					// Only reached with both fields filled. The code itself is checked later by
					// sendRequestCheck, once the number passes the member check.
					sendRequestRegister();	
				}		
			}
			}
			break;
		case R.id.img1:
			phone.setText("");
			break;
		case R.id.get_pass:
			sendRequestSms();
			// The countdown starts as soon as the request is sent, not when it succeeds, so the
			// label stays locked for the full minute even if sending fails.
			mCountDownTimerUtils.start();
			break;
		case R.id.login_weixin:
			// The flag is static and is set before the auth request, so when the user returns from
			// WeChat, onResume sees it and continues the exchange.
			isWXLogin = true;
			dialog.show();
			// Non-cancelable so the user cannot dismiss it mid-login. onStop takes it down while
			// WeChat is in front, and onResume shows it again.
			dialog.setCancelable(false);			
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			api.sendReq(req);
			break;
		case R.id.guanfang:
			// Stores a fixed OpenId and opens the next screen with tag 0, with no server call.
			ed.putString("OpenId", "bcyoo");
			ed.commit();
			Intent intent = new Intent(Login.this, WXPayEntryActivity.class);
			intent.putExtra("tag", 0);
			startActivity(intent);	
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Static, so it outlives this instance. It is cleared by weixinLoginFailed and again once the
	 * WeChat profile parses.
	 */
	public static boolean isWXLogin = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on first start; only a pending WeChat login restarts the token
		// exchange here.
		if(isWXLogin) {
			dialog.show();
			dialog.setCancelable(false);
			loadWXUserInfo();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();			
		// Leaving for the WeChat app stops this activity, so the dialog is dropped here and shown
		// again by onResume.
		dialog.dismiss();
		dialog.setCancelable(true);		
	}

	/**
	 * First step of the WeChat exchange: trades WX_CODE for an access token and openid. A reply
	 * with errcode, unparsable JSON or a network failure each ends in weixinLoginFailed.
	 */
	private void loadWXUserInfo() {
		mHttpUtil.send(HttpRequest.HttpMethod.GET,"https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="+WX_CODE+"&grant_type=authorization_code",
				new RequestCallBack<String>() {			
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						JSONObject js;
						try {
							js = new JSONObject(data);
							if (!js.has("errcode")) {								
								String access_token = js.getString("access_token");
								getUserInfo(access_token, js.getString("openid"));
							} else {
								weixinLoginFailed("微信登录失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							weixinLoginFailed("微信登录失败");
						}										
					}									
					@Override
					public void onFailure(HttpException e, String s) {
						weixinLoginFailed("网络请求失败");
					}
				});
	}
	
	/**
	 * Second step: fetches the profile with the token. getString throws if openid, nickname,
	 * headimgurl or unionid is missing, and the catch then calls weixinLoginFailed.
	 */
	private void getUserInfo(String token, String openId) {
		mHttpUtil.send(HttpRequest.HttpMethod.GET, "https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openId,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						JSONObject js;
						try {
							js = new JSONObject(data);
							if (!js.has("errcode")) {
								String openid = js.getString("openid");
								String nickname = js.getString("nickname");
								String headimgurl = js.getString("headimgurl");
								String unionid = js.getString("unionid");
								sendRequestWeixinLogin(unionid, nickname, headimgurl);
								// Cleared once the profile parses, before the member request
								// returns, so a later onResume does not start the exchange again.
								isWXLogin = false;
							} else {
								weixinLoginFailed("微信登录失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							weixinLoginFailed("微信登录失败");
						}					
					}
					
					@Override
					public void onFailure(HttpException e, String s) {
						weixinLoginFailed("网络请求失败");
					}
				});
	}

	/** Ends a WeChat sign-in that failed: tells the user and takes the progress dialog down. */
	private void weixinLoginFailed(String message) {
		// Resetting the flag keeps onResume from retrying with the same code.
		isWXLogin = false;
		dialog.dismiss();
		dialog.setCancelable(true);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	public void afterTextChanged(Editable s) {
		// The clear button img1 shows only while the phone field has text; INVISIBLE keeps its
		// layout space.
		if (s.length() > 0) {
			img1.setVisibility(View.VISIBLE);
		} else {
			img1.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Final WeChat step: posts the unionid, head image and nickname to the member endpoint. The
	 * unionid, not the openid, is stored as OpenId, and isweixin marks which route was used.
	 */
	private void sendRequestWeixinLogin(final String unionid, String nickName, String headUrl){
		RequestParams params = new RequestParams();
		params.addBodyParameter("Unionid", unionid);		
		params.addBodyParameter("HeadUrl", headUrl);
		params.addBodyParameter("NickName", nickName);
		
		mHttpUtil.send(HttpRequest.HttpMethod.POST,
				"http://shop.example:80/api/Member/CheckPhone", params,
				new RequestCallBack<String>() {					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						JSONObject js;
						try {
							js = new JSONObject(data);
							// getString throws if HeadUrl or ShopName is missing, sending control
							// to the catch. Values already put stay in the shared editor and are
							// written by its next commit.
							ed.putString("HeadUrl",
									js.getString("HeadUrl") + "");
							ed.putString("OpenId", unionid);
							ed.putString("ShopName",
									js.getString("ShopName") + "");
							ed.putBoolean("isweixin", true);
							// optString gives an empty string when ShopNo is absent, so a missing
							// shop number does not fail the login.
							ed.putString("ShopNo", js.optString("ShopNo") + "");
							ed.commit();
							Intent intent = new Intent();
							intent.setClass(Login.this, WXPayEntryActivity.class);
							intent.putExtra("tag", 0);
							startActivity(intent);
							finish();
							dialog.dismiss();
							dialog.setCancelable(true);
						} catch (JSONException e) {
							e.printStackTrace();
							weixinLoginFailed("微信登录失败");
						}						
					}
					
					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						weixinLoginFailed("网络请求失败");
					}
				});	
	}
	

	/**
	 * First request on the phone route, posting only the number. An ErrorCode shows the server's
	 * Message. A reply with Phone stores the profile and moves on to the code check. Any other
	 * reply does nothing.
	 */
	private void sendRequestRegister() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("Phone", phone.getText().toString());
		mHttpUtil.send(HttpRequest.HttpMethod.POST,
				"http://shop.example:80/api/Member/CheckPhone", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						JSONObject js;
						try {
							js = new JSONObject(data);
							if (js.has("ErrorCode")) {
								Toast.makeText(Login.this,
										js.get("Message") + "",
										Toast.LENGTH_SHORT).show();
							} else {
								if (js.has("Phone")) {
									// A missing HeadUrl, ShopName or ShopDesc is stored as an
									// empty string, so values from an earlier login are
									// overwritten.
									if (js.has("HeadUrl")) {
										ed.putString("HeadUrl",
												js.getString("HeadUrl") + "");
									} else {
										ed.putString("HeadUrl", "");
									}
									ed.putString("phone", phone.getText()
											.toString() + "");
									// OpenID uses getString, so a reply without it throws before
									// commit and the flow stops with only a stack trace.
									ed.putString("OpenId",
											js.getString("OpenID") + "");
									if (js.has("ShopName")) {
										ed.putString("ShopName",
												js.getString("ShopName") + "");
									} else {
										ed.putString("ShopName", "");

									}
									if (js.has("ShopDesc")) {
										ed.putString("ShopDesc",
												js.getString("ShopDesc") + "");
									} else {
										ed.putString("ShopDesc", "");
									}
									ed.putString("ShopNo",
											js.optString("ShopNo") + "");
									ed.commit();
									Log.w("=====OpenId=", data);

									sendRequestCheck();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login.this, "网络请求失败", Toast.LENGTH_LONG).show();

					}
				});
	}
	
	/**
	 * Loads the share title, description and image for a fixed shop number. It stores them as
	 * ShopName, ShopDesc and ShareImg with a fixed OpenId, then opens the next screen with tag 0.
	 * This activity is left open.
	 */
	public void sendShopDesc() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("ShopNo", "bcyoo");
		mHttpUtil.send(HttpRequest.HttpMethod.POST,
				"http://shop.example:80/api/shop/shopinfo", params,
				new RequestCallBack<String>() {

					@SuppressLint("ShowToast")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						JSONObject js;
						try {
							js = new JSONObject(data);
							String shareTitle = js.getString("ShareTitle");
							String shareDesc = js.getString("ShareDesc");
							String shareImg = js.getString("ShareImg");
							ed.putString("OpenId", "bcyoo");
							ed.putString("ShopName", shareTitle+"");
							ed.putString("ShopDesc", shareDesc+"");
							ed.putString("ShareImg", shareImg+"");
							ed.commit();
							Intent intent = new Intent(Login.this, WXPayEntryActivity.class);
							intent.putExtra("tag", 0);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login.this, "网络请求失败", Toast.LENGTH_LONG).show();
					}
				});
	}
	

	/**
	 * Second request on the phone route: checks the typed code for the number, using the same Type
	 * value that sendRequestSms sends. On success it opens the next screen with tag 1 and records
	 * isFirstIn.
	 */
	private void sendRequestCheck() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("Phone", phone.getText().toString());
		params.addBodyParameter("Code", passma.getText().toString());
		params.addBodyParameter("Type", "10001");

		mHttpUtil.send(HttpRequest.HttpMethod.POST,
				"http://sms.example:80/api/sms/check", params,
				new RequestCallBack<String>() {

					@SuppressLint("ShowToast")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						JSONObject js;
						try {
							js = new JSONObject(data);
							if (js.has("ErrorCode")) {
								Toast.makeText(Login.this,
										js.get("Message") + "",
										Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent();
								intent.setClass(Login.this, WXPayEntryActivity.class);
								intent.putExtra("tag", 1);
								startActivity(intent);
								ed.putBoolean("isFirstIn", true);
								ed.commit();
								finish();
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login.this, "网络请求失败", Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Asks the SMS service to send a code to the number as typed. An ErrorCode key in the reply
	 * marks a failed send, and only a toast reports the outcome.
	 */
	private void sendRequestSms() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("Phone", phone.getText().toString());
		params.addBodyParameter("Type", "10001");
		params.addBodyParameter("Flag", "100");
		params.addBodyParameter("msg", "不错哟");

		mHttpUtil.send(HttpRequest.HttpMethod.POST,
				"http://sms.example:80/api/sms/send", params,
				new RequestCallBack<String>() {

					@SuppressLint("ShowToast")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						JSONObject js;
						try {
							js = new JSONObject(data);
							if (js.has("ErrorCode")) {
								Toast.makeText(Login.this, "短信发送失败", Toast.LENGTH_LONG).show();
							} else {
									Toast.makeText(Login.this, "短信已发送至您的手机",
											Toast.LENGTH_LONG).show();
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login.this, "网络请求失败", Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view handles hides the soft keyboard if some view has focus. The
		// result of hideSoftInputFromWindow is returned, so the event counts as consumed only when
		// the keyboard was actually hidden.
		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE));
		View focus = getCurrentFocus();
		// 没有获得焦点的控件时无需收起键盘
		if (focus == null) {
			return super.onTouchEvent(event);
		}
		return manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
}
