/*
 * An EventBus event that carries a WeChat SDK response, which MainLandScapActivity.onWechatEvent
 * checks for the payment result type.
 */
package com.lanvevik.server;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WechatPayEvent {
    private BaseResp mBaseResp;

    public WechatPayEvent(BaseResp baseResp) {
        this.mBaseResp = baseResp;
    }

    public BaseResp getBaseResp() {
        return mBaseResp;
    }

    public void setBaseResp(BaseResp baseResp) {
        this.mBaseResp = baseResp;
    }
}
