/*
 * Runs the first login screen, which offers three ways in: a phone number checked by the backend
 * and then confirmed by SMS, a WeChat OAuth sign-in, and a button that stores the fixed OpenId
 * "bcyoo". Profile data from each path goes into the SharedPreferences file "a". The WeChat and
 * "bcyoo" paths then open WXPayEntryActivity, while the phone path hands the number to Login2 once
 * the SMS is sent. The WeChat path spans the activity lifecycle: onClick raises the static
 * isWXLogin flag and fires the auth request, and onResume, seeing the flag, trades WX_CODE for a
 * token, fetches the user profile and posts it to the backend. Every request goes through one
 * xUtils HttpUtils instance with callbacks.
 */
package com.example.bucuoyo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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

public class Login1 extends Activity implements View.OnClickListener,TextWatcher{
	EditText phone;
	Button next;
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	private HttpUtils mHttpUtil;
	Button guanfang;
	WebView webview;
	ImageView img1;
	Button weixinLogin;
	/**
	 * loadWXUserInfo sends this value as the OAuth code in the token request.
	 */
	public static String WX_CODE = "";
	/**
	 * Being static, it keeps its value across instances of this activity. True means onResume
	 * should start the token exchange, and every end of the WeChat chain (any failure, or a
	 * successful profile fetch) sets it back to false.
	 */
	public static boolean isWXLogin = false;
	public static IWXAPI api;
	/**
	 * Progress dialog shown during the WeChat chain; it is made non-cancelable whenever shown and
	 * cancelable again whenever dismissed.
	 */
	CustomProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yzmlogin1);
		next=(Button)findViewById(R.id.next);
		// Stays disabled until afterTextChanged sees at least 11 characters.
		next.setEnabled(false);
		next.setOnClickListener(this);
		guanfang=(Button)findViewById(R.id.guanfang);
		weixinLogin = (Button)findViewById(R.id.login_weixin);
		guanfang.setOnClickListener(this);
		weixinLogin.setOnClickListener(this);
		phone=(EditText)findViewById(R.id.phone);
		phone.addTextChangedListener(this);
		mHttpUtil = new HttpUtils();
		dialog = new CustomProgressDialog(Login1.this, "", R.anim.frame);
		sp=getSharedPreferences("a",MODE_PRIVATE);
		ed=sp.edit();
		img1=(ImageView)findViewById(R.id.img1);
		img1.setOnClickListener(this);
		// The static api created here is what the WeChat branch of onClick uses to send the auth
		// request.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		MyApplication.add(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			// fixed test account: skips SMS verification and logs in directly
			if(phone.getText().toString().endsWith("13900000000")){
				// The match uses endsWith, so an entry such as "8613900000000" also takes this
				// branch; the activity finishes so Back does not return to this screen.
				Intent in = new Intent();
				ed.putString("OpenId", "13900000001");
				ed.putString("HeadUrl",
						"http://img.25pp.com/uploadfile/youxi/images/2014/0518/20140518100805907.jpg");
				ed.putString("phone", "13900000000");
				ed.putString("ShopName", "示例店铺");
				ed.putString("ShopDesc", "七夕打折打的惨无人道，店主一生无怨无悔");
				ed.putString("ShopNo", "bcy71611223000111");
				ed.commit();
				in.setClass(Login1.this, WXPayEntryActivity.class);
				startActivity(in);
				finish();
			}else if(!phone.getText().toString().equals("")){
				sendRequestRegister();
			}
			break;
		case R.id.img1:
			phone.setText("");
			break;
		case R.id.login_weixin:
			// Set before sendReq so that the onResume following the return from the WeChat app
			// starts the token exchange.
			isWXLogin = true;
			dialog.show();
			dialog.setCancelable(false);
			
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			api.sendReq(req);
			break;
		case R.id.guanfang:
			// Only OpenId is written here, so the other profile keys keep whatever an earlier
			// login stored.
			ed.putString("OpenId", "bcyoo");
			ed.commit();
			Intent intent=new Intent(Login1.this,WXPayEntryActivity.class);
			intent.putExtra("tag", 0);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the WeChat app came to the front, onStop dismissed the dialog, so it is shown again
		// here before the exchange starts.
		if(isWXLogin){
			dialog.show();
			dialog.setCancelable(false);
			loadWXUserInfo();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs whenever another window covers this one, including the WeChat app, so the dialog
		// does not stay over a stopped screen.
		dialog.dismiss();
		dialog.setCancelable(true);
	}
	/**
	 * First step of the WeChat chain: GETs the OAuth token endpoint with WX_CODE and, when the
	 * JSON reply has no errcode, passes access_token and openid to getUserInfo. An errcode reply,
	 * unparsable JSON, a missing field or a network failure each end the chain through
	 * weixinLoginFailed.
	 */
	private void loadWXUserInfo() {
		mHttpUtil.send(HttpRequest.HttpMethod.GET,
				"https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="+WX_CODE+"&grant_type=authorization_code",
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String s) {
						weixinLoginFailed("网络请求失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject js = new JSONObject(data);
							if(!js.has("errcode")){
								String access_token = js.getString("access_token");
								getUserInfo(access_token, js.getString("openid"));
								Log.w("=====access_token=", "received");
							}else{
								weixinLoginFailed("微信登录失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							weixinLoginFailed("微信登录失败");
						}
					}
				});
	}

	/**
	 * Second step: fetches nickname, avatar URL and unionid with the token, then hands them to
	 * sendRequestWeixinLogin; the failure handling matches loadWXUserInfo.
	 */
	private void getUserInfo(final String access_token, final String openId) {
		mHttpUtil.send(HttpRequest.HttpMethod.GET,
				"https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openId,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String s) {
						weixinLoginFailed("网络请求失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject js = new JSONObject(data);
							if(!js.has("errcode")){
								// The result is discarded, but getString throws when openid is
								// absent, which sends the reply to the failure branch.
								js.getString("openid");
								String nickname = js.getString("nickname");
								String headimgurl = js.getString("headimgurl");
								String unionid = js.getString("unionid");
								Log.w("=====access_token=", data+"");
								sendRequestWeixinLogin(unionid,nickname,headimgurl);
								// Cleared once the backend request is queued, so a later onResume
								// does not repeat the exchange with the same code.
								isWXLogin = false;
							}else{
								weixinLoginFailed("微信登录失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							weixinLoginFailed("微信登录失败");
						}
					}
				});
	}

	/** Ends a WeChat sign-in that failed: tells the user and takes the progress dialog down. */
	private void weixinLoginFailed(String message) {
		// Cleared so that the next onResume does not retry with the same WX_CODE.
		isWXLogin = false;
		dialog.dismiss();
		dialog.setCancelable(true);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// For example, "1390000000" (10 characters) keeps next disabled, and one more digit
		// enables it.
		if(s.length()>=11){next.setEnabled(true);}else{next.setEnabled(false);}
		// INVISIBLE keeps the clear icon's space in the layout, so the field does not shift as it
		// appears.
		if(s.length()>0){img1.setVisibility(View.VISIBLE);}else{img1.setVisibility(View.INVISIBLE);}
		}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * Keeps every link inside the given WebView: it loads the URL itself and returns true so the
	 * system does not open it elsewhere.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	/**
	 * Last step of the WeChat chain: posts unionid, nickname and avatar to CheckPhone under
	 * BUTAURL and stores the reply. HeadUrl and ShopName are required, and a missing one throws
	 * into weixinLoginFailed; ShopNo uses optString, so a missing one is stored as an empty
	 * string. The unionid, not the openid, becomes the stored OpenId, and isweixin records the
	 * login type.
	 */
	private void sendRequestWeixinLogin(final String unionid,final String nickName,final String headUrl){
		RequestParams params = new RequestParams();
		params.addBodyParameter("Unionid", unionid);
		params.addBodyParameter("HeadUrl", headUrl);
		params.addBodyParameter("NickName", nickName);
		mHttpUtil.send(HttpRequest.HttpMethod.POST, Model.BUTAURL + "api/Member/CheckPhone",
				params, new RequestCallBack<String>() {
					// 请求成功
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject js = new JSONObject(data);
							ed.putString("HeadUrl", js.getString("HeadUrl") + "");
							ed.putString("OpenId", unionid);
							ed.putString("ShopName",js.getString("ShopName") + "");
							ed.putBoolean("isweixin", true);
							ed.putString("ShopNo", (js.optString("ShopNo")) + "");
							ed.commit();
							Intent intent=new Intent();
							intent.setClass(Login1.this,WXPayEntryActivity.class);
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

					// 请求失败
					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						weixinLoginFailed("网络请求失败");
					}
				});
	}
	/**
	 * Posts the typed number to CheckPhone under DATAURL. A reply with ErrorCode shows its
	 * Message, and a reply with Phone has its profile copied into preferences before the SMS
	 * confirmation dialog opens. A reply with neither key does nothing. If OpenID is absent,
	 * getString throws and the error is only printed; the puts made before it stay pending in the
	 * shared editor ed until some later commit.
	 */
	private void sendRequestRegister() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("Phone", phone.getText().toString());
		mHttpUtil.send(HttpRequest.HttpMethod.POST, Model.DATAURL + "api/Member/CheckPhone",
				params, new RequestCallBack<String>() {
					// 请求成功
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject js = new JSONObject(data);
							if(js.has("ErrorCode")){
								Toast.makeText(Login1.this, js.get("Message").toString(), Toast.LENGTH_SHORT).show();
							}else if(js.has("Phone")){
								if (js.has("HeadUrl")) {
									ed.putString("HeadUrl", js.getString("HeadUrl") + "");
								}else{
									// Missing optional fields are written as empty strings so that
									// values from an earlier login are overwritten.
									ed.putString("HeadUrl", "");
								}
								ed.putString("phone", phone.getText().toString()+"");
								ed.putString("OpenId", js.getString("OpenID")+ "");
								if (js.has("ShopName")) {
									ed.putString("ShopName", js.getString("ShopName") + "");
								}else{
									ed.putString("ShopName", "");
								}
								
								if (js.has("ShopDesc")) {
									ed.putString("ShopDesc", js.getString("ShopDesc") + "");
								}else{
									ed.putString("ShopDesc", "");
								}
								ed.putString("ShopNo", (js.optString("ShopNo")) + "");
								ed.commit();
								showSendSmsDialog();
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 请求失败
					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login1.this, "网络请求失败", Toast.LENGTH_LONG).show();
						}
				});
	}
	/**
	 * Builds a dialog showing the number. OK triggers sendRequestSms; Cancel blanks the OpenId
	 * that sendRequestRegister stored and leaves the other profile keys in place.
	 */
	public void showSendSmsDialog(){
		LinearLayout layout = new LinearLayout(Login1.this);
		
		TextView tv=new TextView(this);
		tv.setTextSize(18);
		tv.setText("将发送验证码短信到手机:\n("+phone.getText().toString()+")");
		LinearLayout.LayoutParams pm=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(tv,pm);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView title = new TextView(this);
		title.setTextSize(18);
		title.setText("提示");
		title.setGravity(Gravity.CENTER);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    builder.setView(layout);
		builder.setCustomTitle(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Here dialog is the DialogInterface parameter, which shadows the progress-dialog
				// field.
				dialog.dismiss();
				sendRequestSms();
				}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ed.putString("OpenId", "");
				ed.commit();
				Log.w("=====data=", "ed.putString");
				dialog.dismiss();
			}
		});
		AlertDialog dialog2=builder.create();
		dialog2.show();
	}
	/**
	 * Loads the share info of shop "bcyoo" and stores ShareTitle, ShareDesc and ShareImg as
	 * ShopName, ShopDesc and ShareImg, together with OpenId "bcyoo". It then opens
	 * WXPayEntryActivity with tag 0 without finishing this screen; any missing field throws and is
	 * only printed.
	 */
	public void sendShopDesc() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("ShopNo", "bcyoo");
		mHttpUtil.send(HttpRequest.HttpMethod.POST, Model.DATAURL + "api/shop/shopinfo",
				params, new RequestCallBack<String>() {
					@SuppressLint("ShowToast")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject js = new JSONObject(data);
							String title = js.getString("ShareTitle");
							String desc = js.getString("ShareDesc");
							String shareImg = js.getString("ShareImg");
							ed.putString("OpenId", "bcyoo");
							ed.putString("ShopName", title);
							ed.putString("ShopDesc", desc);
							ed.putString("ShareImg", shareImg);
							ed.commit();
							Intent intent=new Intent(Login1.this,WXPayEntryActivity.class);
							intent.putExtra("tag", 0);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login1.this, "网络请求失败", Toast.LENGTH_LONG).show();
					}
				});
	}
	/**
	 * Asks the SMS service to send a code to the typed number; Login2's check sends the same Type
	 * 10001. Only a reply without ErrorCode opens Login2, carrying the number as the phone extra
	 * that Login2 reads, and this activity stays on the back stack.
	 */
	private void sendRequestSms() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("Phone", phone.getText().toString());
		params.addBodyParameter("Type", "10001");
		params.addBodyParameter("Flag", "100");
		params.addBodyParameter("msg", "不错哟");
		mHttpUtil.send(HttpRequest.HttpMethod.POST, "http://sms.shop.example:80/api/sms/send",
				params, new RequestCallBack<String>() {
					@SuppressLint("ShowToast")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject js = new JSONObject(data);
							if(js.has("ErrorCode")){
								Toast.makeText(Login1.this, "短信发送失败", Toast.LENGTH_LONG).show();
							}else{
								Intent intent = new Intent();
								intent.putExtra("phone", phone.getText().toString());
								intent.setClass(Login1.this, Login2.class);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login1.this, "网络请求失败", Toast.LENGTH_LONG).show();
					}
				});
	}
	
	
}
