/*
 * Receives WeChat's answer intent and hands it to the SDK's handleIntent with itself as handler,
 * then finishes at once. onResp copies a sign-in code into the static WX_CODE of both Login and
 * Login1 and ignores every other answer type.
 */
package com.example.bucuoyo.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.example.bucuoyo.Login;
import com.example.bucuoyo.Login1;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** 微信回调：把授权 code 交给登录界面 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID").handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			Login.WX_CODE = ((SendAuth.Resp) resp).code;
			Login1.WX_CODE = ((SendAuth.Resp) resp).code;
		}
	}
}
