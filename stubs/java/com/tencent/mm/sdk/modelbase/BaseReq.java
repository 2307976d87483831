/* Stand-in for the WeChat SDK's request base class (see com.tencent.mm.sdk.openapi.WXAPIFactory). */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
