/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk) and the WeChat app behind it, a sign-in and pay
 * service that can't be had here: only the members the app calls. See WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
