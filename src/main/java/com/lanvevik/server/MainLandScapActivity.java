/*
 * Hosts a WebView, loaded from the intent's "url" extra, and connects the page to native WeChat
 * login, WeChat payment and PDF download. The page calls appModel.postMessage. Valid JSON messages
 * coming from a page that MyApp.isOwnPage accepts are posted to EventBus, and onJsMessage
 * dispatches them by "funName". Replies go back through getInfoFromNative, which runs a JS
 * function in the page on the UI thread. Login runs from ShareSDK authorize to
 * mPlatformActionListener to a requestLogin POST. Payment runs from requestToPay to goToWechatPay,
 * and the WeChat result returns as a WechatPayEvent. MyWebViewClient records the current URL for
 * the bridge check and diverts "/member/pdf" links to downloadPdf.
 */
package com.lanvevik.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainLandScapActivity extends Activity {
    public static String appId = "YOUR_WECHAT_APP_ID";
    public static final int ERR_OK = 0;  //用户同意
    public static final int ERR_COMM = -1;  //普通错误类型
    public static final int ERR_USER_CANCEL = -2;  //用户取消
    public static final int ERR_SENT_FAILED = -3;   //发送失败
    public static final int ERR_AUTH_DENIED = -4;    //用户拒绝授权
    public static final int ERR_UNSUPPORT = -5;     //不支持错误
    /**
     * Created on the first download and reused by later ones.
     */
    ProgressDialog downLoadProgress = null;
    // the page in the WebView, set on the UI thread and read by the bridge on its own thread
    private volatile String currentPageUrl;
    /**
     * A single dialog shared by the login, login-request and pay-request flows; every callback of
     * those flows cancels it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created and registered in onCreate and used by goToWechatPay to hand the pay request to
     * WeChat.
     */
    private IWXAPI api;
    private WebView webView;

    public void evaluateJavascript(final String script) {
        // Callers may be on EventBus or bridge threads, and WebView must be touched on its own
        // thread, so the script is posted to it. evaluateJavascript exists only from KITKAT; older
        // versions use a javascript: URL.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });

    }

    private String INDEX;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through the WebView's history first and leaves the activity only when there
        // is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // 设置  Application Caches 缓存目录
        webSettings.setAppCachePath(cacheDirPath);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Before KITKAT, Web SQL databases need an explicit path, here the app's private
        // "databases" directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final String databaseDirPath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath(databaseDirPath);
        }
        // The client must be set before loading so that onPageStarted records currentPageUrl for
        // the bridge check.
        webView.setWebViewClient(new MyWebViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // Registered before the page is loaded and the bridge is attached, so the first bridge
        // messages find a subscriber; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        webView.addJavascriptInterface(new AppModel(this), "appModel");
        String pageUrl = getIntent().getStringExtra("url");
        webView.loadUrl(pageUrl);
        // Registers with appId here; goToWechatPay registers again with the appid that the server
        // returns.
        api = WXAPIFactory.createWXAPI(this, appId);
        api.registerApp(appId);
        ShareSDK.initSDK(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("请稍后...");
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

    }

    @Subscribe
    public void onJsMessage(MsgEvent msgEvent) {
        final String message = msgEvent.getMessage();
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Dispatch key: "isWXInstalled" answers at once and "wxLogin" starts the login flow;
            // any other value is ignored.
            String funcName = jsonObject.optString("funName");
            if ("isWXInstalled".equals(funcName)) {
                Platform wexin = ShareSDK.getPlatform(Wechat.NAME);
                boolean isClientValid = wexin.isClientValid();
                // The reply echoes the page's own JSON with "code" added: 0 when the WeChat client
                // is usable, -1 otherwise.
                jsonObject.put("code", isClientValid ? 0 : -1);
                getInfoFromNative(jsonObject.toString());
            } else if ("wxLogin".equals(funcName)) {
                // EventBus delivers on the posting thread, here the JavaScript bridge thread, so
                // login UI work is moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLogin();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getInfoFromNative(final String param) {
        // 转义后放入单引号字符串字面量
        String escaped = param.replace("\\", "\\\\").replace("'", "\\'");
        evaluateJavascript("getInfoFromNative('" + escaped + "')");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void downloadPdf(final String url) {
        // Without usable external storage the PDF is not saved; its URL is handed to any app that
        // can view it.
        if (!FileUtils.sdCardCanUse()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        } else {
            // A reused dialog gets its message reset, since onLoading leaves the last percentage
            // in it.
            if (downLoadProgress != null)
                downLoadProgress.setMessage("请稍后...");
            else
                downLoadProgress = new ProgressDialog(this);

            // The file name is the current time in milliseconds, so each download writes a new
            // file in the storage root.
            final File pdffile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".pdf");

            final String savePath = pdffile.getAbsolutePath();
            RequestParams requestParams = new RequestParams(url);
            requestParams.setSaveFilePath(savePath);
            x.http().get(requestParams, new Callback.ProgressCallback<File>() {
                @Override
                public void onSuccess(File file) {
                    downLoadProgress.cancel();
                    // The path given at request time is checked, not the File passed in; the
                    // viewer opens only if that file exists.
                    final File newFile = new File(savePath);
                    if (newFile.exists()) {
                        Uri path = Uri.fromFile(newFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainLandScapActivity.this, "没找到适用的App", Toast.LENGTH_SHORT).show();
                            Intent intent2 = new Intent();
                            intent2.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent2.setData(content_url);
                            startActivity(intent2);
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    downLoadProgress.cancel();
                    Toast.makeText(MainLandScapActivity.this, "下载文件失败，请重试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    downLoadProgress.cancel();
                    Toast.makeText(MainLandScapActivity.this, "下载文件失败，请重试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                    downLoadProgress.show();
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    Log.e("down", String.format("total %s, current %s, isDownloading %s", total, current, isDownloading));
                    if (total > 0) {
                        // Computed in long arithmetic before the cast; for example total 2000 and
                        // current 500 give 25, shown as "已下载25%". Unknown totals (0 or less) leave
                        // the message unchanged.
                        int percent = (int) ((current * 100) / total);
                        downLoadProgress.setMessage(String.format("已下载%s", percent) + "%");
                    }
                }
            });
        }

    }

    /**
     * ShareSDK may call these off the UI thread, so each callback closes the dialog and shows
     * toasts on the UI thread.
     */
    PlatformActionListener mPlatformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(final Platform platform, int action, HashMap<String, Object> userInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.cancel();
                    Toast.makeText(MainLandScapActivity.this, "onComplete", Toast.LENGTH_SHORT).show();
                    // The authorized account data exported from the platform's store is what
                    // requestLogin sends to the server.
                    String userInfo = platform.getDb().exportData();
                    requestLogin(userInfo);
                }
            });

        }

        @Override
        public void onError(Platform platform, int action, final Throwable throwable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.cancel();
                    throwable.printStackTrace();
                    Toast.makeText(MainLandScapActivity.this, "微信验证失败", Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onCancel(Platform platform, int action) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.cancel();

                }
            });

        }
    };

    private void requestLogin(String userInfo) {
        // The user info is sent as a query-string parameter on a POST to /wxlogin on
        // MyApp.getDomain(); the server's reply is only shown as a toast.
        mProgressDialog.show();
        RequestParams params = new RequestParams("https://" + MyApp.getDomain() + "/wxlogin");
        params.addQueryStringParameter("userInfo", userInfo);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), result, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), throwable.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                mProgressDialog.cancel();
            }
        });
    }

    /**
     * Flow: removeAccount(true) drops any stored authorization, so authorize asks again; showUser
     * then fetches the user, and the result arrives in mPlatformActionListener.
     */
    public void onLogin() {
        mProgressDialog.show();
        ShareSDK.initSDK(this);
        Platform wexin = ShareSDK.getPlatform(Wechat.NAME);
        wexin.setPlatformActionListener(mPlatformActionListener);
        wexin.removeAccount(true);
        wexin.SSOSetting(false);
        wexin.authorize();
        wexin.showUser(null);
    }


    /**
     * POSTs the page's parameters to /wechat/topay on MyApp.getApiDomain(). A reply with code "1"
     * and a payInfo object launches WeChat Pay; any other reply shows its "message" as a toast.
     */
    public void requestToPay(String paramStr) {
        mProgressDialog.show();
        RequestParams params = new RequestParams("https://" + MyApp.getApiDomain() + "/wechat/topay");
        params.addQueryStringParameter("userInfo", paramStr);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), result, Toast.LENGTH_SHORT).show();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if ("1".equals(jsonObject.optString("code")) && jsonObject.has("payInfo")) {
                        JSONObject payInfo = jsonObject.optJSONObject("payInfo");
                        goToWechatPay(payInfo);
                    } else {
                        Toast.makeText(x.app(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON is routed to onError, which cancels the dialog and
                    // shows an empty message.
                    onError(new RuntimeException(""), false);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                mProgressDialog.cancel();
            }
        });
    }

    private void goToWechatPay(JSONObject json) {
        PayReq request = new PayReq();//调用微信支付
        // Each PayReq field is copied from the server's lowercase key; a missing key becomes ""
        // through optString.
        request.appId = json.optString("appid");
        request.partnerId = json.optString("partnerid");
        request.prepayId = json.optString("prepayid");//预支付订单号
        request.nonceStr = json.optString("noncestr");
        request.timeStamp = json.optString("timestamp");
        // The WeChat SDK expects this fixed package value for app payments.
        request.packageValue = "Sign=WXPay";
        request.sign = json.optString("sign");
        request.extData = "123123";
        // 将该app注册到微信
        api.registerApp(request.appId);
        api.sendReq(request);
    }

    @Subscribe
    public void onWechatEvent(WechatPayEvent wechatPayEvent) {
        BaseResp resp = wechatPayEvent.getBaseResp();
        // 5: 微信支付结果
        if (resp.getType() == 5) {
            switch (resp.errCode) {
                default:
                    break;
            }
        }
    }

    /**
     * Exposed to the page as "appModel"; WebView calls its methods on a background thread, not the
     * UI thread.
     */
    class AppModel {
        private Context context;

        public AppModel(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void postMessage(final String message) {
            // currentPageUrl is volatile because the UI thread writes it while this bridge thread
            // reads it; messages from pages that isOwnPage rejects are dropped.
            if (!MyApp.isOwnPage(currentPageUrl)) {
                return;
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            try {
                // 只转发合法的JSON消息
                new JSONObject(message);
                // Parsing first means only messages that are valid JSON reach onJsMessage, which
                // parses them again to read "funName".
                EventBus.getDefault().post(new MsgEvent(message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Updated at each navigation start, so the bridge checks the page now loading rather
            // than the one first opened.
            currentPageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = true;
            if (url.contains("/member/pdf")) {
                String pdfUrl = url;
                if (pdfUrl.contains("?http:") || pdfUrl.contains("?https:")) {
                    pdfUrl = pdfUrl.substring(pdfUrl.indexOf("?") + 1, pdfUrl.length());
                }
                downloadPdf(pdfUrl);
            } else {
                // Other URLs keep WebViewClient's default handling, which lets the WebView load
                // them.
                override = super.shouldOverrideUrlLoading(view, url);
            }
            return override;
        }
    }

}
