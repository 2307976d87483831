/*
 * Runs the second login step, where the user enters the SMS code sent to the number that Login1
 * passed in the "phone" extra. A countdown on the resend label starts on entry and restarts each
 * time the label is tapped, and each tap also requests a new SMS. Tapping login posts the number
 * and code to the SMS check endpoint. A reply without ErrorCode opens WXPayEntryActivity with tag
 * 1, sets isFirstIn in preferences "a" and closes this screen.
 */
package com.example.bucuoyo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bucuoyo.wxapi.WXPayEntryActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Login2 extends Activity implements View.OnClickListener,TextWatcher{
	TextView tv_resend,time;
	EditText phone,yzm;
	Button back,login;
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	CountDownTimerUtils mCountDownTimerUtils;
	private HttpUtils mHttpUtil;
	int num=60;
	ImageView img2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yzmlogin2);
		back=(Button)findViewById(R.id.back);
		back.setOnClickListener(this);
		login=(Button)findViewById(R.id.login);
		// Starts enabled; afterTextChanged disables it only once the code field is edited to fewer
		// than 4 characters.
		login.setEnabled(true);
		tv_resend=(TextView)findViewById(R.id.textview11);
		tv_resend.setOnClickListener(this);
		sp=getSharedPreferences("a",MODE_PRIVATE);
		ed=sp.edit();
		MyApplication.add(this);
		// Built with a 60000 ms total and a 1000 ms tick on the resend label, and started at once
		// because Login1 opens this screen only after the first SMS was accepted.
		mCountDownTimerUtils = new CountDownTimerUtils(tv_resend, 60000L, 1000L,Login2.this);
		mCountDownTimerUtils.start();
		mHttpUtil = new HttpUtils();
		login.setOnClickListener(this);
		yzm=(EditText)findViewById(R.id.yzm);
		yzm.addTextChangedListener(this);
		img2=(ImageView)findViewById(R.id.img2);
		img2.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img2:
			yzm.setText("");
			break;
		case R.id.textview11:
			// Re-sends and restarts the countdown right away, without waiting for the send reply.
			sendRequestSms();
			mCountDownTimerUtils.start(); 
			break;
		case R.id.login:
			sendRequestCheck();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		// For example, "123" keeps login disabled and "1234" enables it.
		if(s.length()>=4){login.setEnabled(true);}else{login.setEnabled(false);}
		if(s.length()>0){img2.setVisibility(View.VISIBLE);}else{img2.setVisibility(View.INVISIBLE);}
		}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	private void sendRequestCheck() {
		// Requires the phone extra from Login1; a null extras bundle would throw here.
		String phone=getIntent().getExtras().getString("phone");
		RequestParams params = new RequestParams();
		params.addBodyParameter("Phone", phone);
		params.addBodyParameter("Code", yzm.getText().toString());
		params.addBodyParameter("Type", "10001");
		mHttpUtil.send(HttpRequest.HttpMethod.POST, "http://sms.shop.example:80/api/sms/check",
				params, new RequestCallBack<String>() {
					@SuppressLint("ShowToast")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject js = new JSONObject(data);
							// Any reply carrying ErrorCode shows the server's Message and leaves
							// the user on this screen to retry.
							if(js.has("ErrorCode")){
								Toast.makeText(Login2.this, js.get("Message").toString(), Toast.LENGTH_SHORT).show();
							}else{
								Intent intent=new Intent();
								intent.setClass(Login2.this,WXPayEntryActivity.class);
								intent.putExtra("tag", 1);
								startActivity(intent);
								// isFirstIn is written only after a successful check, just before
								// this screen closes.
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
						Toast.makeText(Login2.this, "网络请求失败", Toast.LENGTH_LONG).show();
					}
				});
	}
	private void sendRequestSms() {
		// Same request as Login1's send, but success only shows a toast because the user is
		// already on the code screen.
		String phone=getIntent().getExtras().getString("phone");
		RequestParams params = new RequestParams();
		params.addBodyParameter("Phone", phone);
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
								Toast.makeText(Login2.this, "短信发送失败", Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(Login2.this, "短信已发送至您的手机", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@SuppressLint("ShowToast")
					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(Login2.this, "网络请求失败", Toast.LENGTH_LONG).show();
					}
				});
	}
}
