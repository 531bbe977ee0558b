/*
 * Stand-in for the WeChat SDK's request base (not served by any registry here).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
