//Stand-in for the WeChat SDK, a sign-in service not rebuilt here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
}
