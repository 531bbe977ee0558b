/*
 * Stand-in for the WeChat SDK, a billing service (not served by any registry here). There is no
 * WeChat client: a pay request ends unpaid (user cancelled, errCode -2) unless a test's own call
 * to setPaid(true) says otherwise. The result reaches <package>.wxapi.WXPayEntryActivity in its
 * intent, as WeChat hands it, and handleIntent reads it back.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static boolean paid;

    public static void setPaid(boolean paid) {
        WXAPIFactory.paid = paid;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return appId != null && !appId.isEmpty();
            }

            // Any PayReq opens the entry activity at once, with none of its fields checked, and
            // every other request is refused; the WeChat SDK's sendReq returns false for a request
            // that fails its own checkArgs and also accepts other request types.
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                context.startActivity(new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(EXTRA_ERR_CODE, paid ? 0 : -2));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
