/*
 * Stand-in for the Alipay SDK, a billing service (not served by any registry here). There is no
 * Alipay client: pay() ends cancelled (6001) with an empty result unless a test's own call to
 * setPaid(true) says otherwise; then 9000 with an alipay_trade_app_pay_response built from the
 * order string it was given.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {
    private static boolean paid;

    public PayTask(Activity activity) {
    }

    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    /**
     * Returns at once and shows no payment page or checks any signature; the Alipay SDK's pay
     * opens its own pay screen and blocks until the user has finished.
     */
    public String pay(String orderInfo) {
        if (!paid) {
            return "resultStatus={6001};memo={用户中途取消};result={}";
        }
        try {
            Uri order = Uri.parse("?" + orderInfo);
            JSONObject biz = new JSONObject(order.getQueryParameter("biz_content"));
            JSONObject response = new JSONObject()
                    .put("code", "10000")
                    .put("msg", "Success")
                    .put("app_id", order.getQueryParameter("app_id"))
                    .put("out_trade_no", biz.optString("out_trade_no"))
                    .put("total_amount", biz.optString("total_amount"))
                    .put("trade_no", Integer.toHexString(orderInfo.hashCode()));
            JSONObject result = new JSONObject().put("alipay_trade_app_pay_response", response)
                    .put("sign_type", order.getQueryParameter("sign_type"));
            return "resultStatus={9000};memo={};result={" + result + "}";
        } catch (JSONException | NullPointerException e) {
            return "resultStatus={4000};memo={订单信息错误};result={}";
        }
    }
}
