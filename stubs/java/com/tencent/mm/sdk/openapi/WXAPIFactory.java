/*
 * Stand-in for the WeChat SDK and the WeChat app. It plays a user who always agrees: a SendAuth
 * request is answered the way WeChat answers it, by starting <package>.wxapi.WXEntryActivity of the
 * requesting app with a new sign-in code and the request's state.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class WXAPIFactory {
	private static final String EXTRA_CODE = "_wxapi_sendauth_resp_code";
	private static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";
	/** The app ids registered with this stand-in WeChat. */
	private static final Set<String> registered = new HashSet<String>();

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				registered.add(id);
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!(req instanceof SendAuth.Req)) {
					return false;
				}
				String pkg = context.getPackageName();
				Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
						.putExtra(EXTRA_CODE, UUID.randomUUID().toString())
						.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(answer);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.code = intent.getStringExtra(EXTRA_CODE);
				resp.state = intent.getStringExtra(EXTRA_STATE);
				handler.onResp(resp);
				return true;
			}
		};
	}

	public static boolean isRegistered(String appId) {
		return registered.contains(appId);
	}
}
