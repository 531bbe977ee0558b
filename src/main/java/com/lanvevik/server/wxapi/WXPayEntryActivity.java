/*
 * Receives the intent WeChat sends, lets an IWXAPI built with MainActivity.appId decode it and
 * call onResp back on this object, then posts the response on the default EventBus and finishes at
 * once. Both a fresh start and a reused instance go through handleIntent, so every delivery
 * reaches onResp.
 */
package com.lanvevik.server.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvevik.server.MainActivity;
import com.lanvevik.server.WechatPayEvent;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat hands the pay result to this activity; it goes on to the page as a WechatPayEvent.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MainActivity.appId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest delivery when an existing instance is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        EventBus.getDefault().post(new WechatPayEvent(resp));
        finish();
    }
}
