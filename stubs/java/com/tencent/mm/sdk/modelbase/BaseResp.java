/* Stand-in for the WeChat SDK's answer base class (see com.tencent.mm.sdk.openapi.WXAPIFactory). */
package com.tencent.mm.sdk.modelbase;

/**
 * Has no errCode, unlike the WeChat SDK's BaseResp, which carries one.
 */
public abstract class BaseResp {
}
