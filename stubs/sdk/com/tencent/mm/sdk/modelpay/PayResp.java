/*
 * Stand-in for the WeChat SDK's pay result (not served by any registry here).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Has no prepayId, returnKey or extData, which the WeChat SDK's PayResp carries.
 */
public class PayResp extends BaseResp {
    @Override
    public int getType() {
        return 5;
    }
}
