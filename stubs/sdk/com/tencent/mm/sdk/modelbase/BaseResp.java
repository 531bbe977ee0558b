/*
 * Stand-in for the WeChat SDK's response base (not served by any registry here).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    /** 5 for a pay result */
    public abstract int getType();
}
