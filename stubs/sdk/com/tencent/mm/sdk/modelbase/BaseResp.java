// Stand-in for the WeChat SDK response base class: errCode 0 ok, -2 cancelled by the user.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
	public String errStr;

	public abstract int getType();
}
