/*
 * Hosts a remote web app in a WebView and connects it to native features: location, WeChat login
 * and pay, Alipay, push aliases, phone dialing, cookies, file and image picking, and PDF and
 * update downloads. Page scripts call appModel.postMessage with a JSON message; it is posted on
 * EventBus and handled on the main thread by onJsMessage, which dispatches on its funName. Results
 * go back to the page through getInfoFromNative, which calls a global getInfoFromNative function
 * in the page with a JSON string. The first finished load of INDEX starts the location lookup and
 * replays any push payload from the launch intent. The file-chooser callbacks stay pending until
 * onActivityResult completes and clears them.
 */
package com.lanvevik.server;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends Activity {
    private WebView webView;

    /**
     * Set once, on the first finished load of INDEX, so the location lookup and the push replay in
     * onPageFinished run only once per activity.
     */
    boolean webviewReady = false;

    /**
     * Built when the activity is constructed. onPageFinished matches it with contains, so any URL
     * that includes this prefix counts as the index page.
     */
    private final String INDEX = "https://" + MyApp.getDomain() + "/service";
    private ProgressDialog mProgressDialog;

    public static final int ERR_OK = 0;
    public static final int ERR_COMM = -1;//失败或不支持
    public static final int ERR_USER_CANCEL = -2;
    public static final int ERR_SENT_FAILED = -3;
    public static final int ERR_AUTH_DENIED = -4;
    public static final int ERR_UNSUPPORT = -5;
    private IWXAPI api;
    /**
     * Used to create and register the WeChat API in onCreate; goToWechatPay registers again with
     * the appid from the payment response.
     */
    public static String appId = "YOUR_WECHAT_APP_ID";
    /**
     * True while a city lookup is in flight, so a second location fix doesn't start a duplicate
     * request. Cleared on success, error and cancel.
     */
    boolean isRequestingLocation = false;
    /**
     * Number of location restarts left after failed city lookups. It only counts down and is never
     * reset, so there are at most three retries per activity instance.
     */
    int retryTimes = 3;
    /**
     * Request code for the openFileChooser overloads, whose result is delivered to mUploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Single-Uri callback shared by the openFileChooser overloads and the chooser bridge. Only one
     * can be pending: a new request overwrites it, and onActivityResult or the dialog cancel
     * delivers a value and then nulls it.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-Uri callback from onShowFileChooser, completed for REQUEST_SELECT_FILE in
     * onActivityResult.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    public final static int REQUEST_CODE_CAMERA = 18;
    public final static int REQUEST_CODE_LOCAL = 19;
    /**
     * Photo target passed to the camera as EXTRA_OUTPUT. onActivityResult returns its file Uri for
     * REQUEST_CODE_CAMERA, so it must still be set when the camera returns.
     */
    public File cameraFile;
    /**
     * Created lazily on the first PDF download and reused by later ones.
     */
    ProgressDialog downLoadProgress = null;
    /**
     * Push payload from the launch intent's "push_msg" extra. It is held until the index page has
     * finished loading and then replayed through onPushMessage.
     */
    private String push_json;
    /**
     * Update-download dialog, created lazily as non-cancelable and reused across retries.
     */
    private ProgressDialog updateProgress;
    // the page in the WebView, set on the UI thread and read by the bridge on its own thread
    private volatile String currentPageUrl;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Read before the page starts loading. It is consumed only in onPageFinished, after INDEX
        // has loaded.
        push_json = getIntent().getStringExtra("push_msg");
        MyApp.getInstance().mainActivity = this;
        // Registration lets the @Subscribe methods receive bridge messages, update requests,
        // payment results and push events. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("请稍后...");
        // Must run before loadUrl: it looks up webView and installs the clients and JavaScript
        // bridges, so the first page already sees them.
        setupWebview();
        webView.loadUrl(INDEX);
        // The WeChat API object is used later by goToWechatPay to send payment requests.
        api = WXAPIFactory.createWXAPI(this, appId);
        api.registerApp(appId);
        cn.sharesdk.framework.ShareSDK.initSDK(this);
    }

    @SuppressLint("JavascriptInterface")
    private void setupWebview() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        // JavaScript is required for the appModel and chooser bridges and for evaluateJavascript
        // to work.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(cacheDirPath);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Only below KitKat is the WebView database path set explicitly, to a private app
        // directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath(databasePath);
        }

        webView.setWebViewClient(new MyWebViewClient());
        setupWebChromeClient();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        // Exposes the two bridge objects to page scripts as window.appModel and window.chooser.
        webView.addJavascriptInterface(new AppModel(this), "appModel");
        webView.addJavascriptInterface(new ChoooserJsImp(), "chooser");
    }

    /**
     * Starts a location request through MyApp; it does nothing if the application isn't a MyApp.
     * Only a fix with error code 0 is used. It triggers one city lookup unless one is already in
     * flight, then stops the client. Failed fixes leave the client running.
     */
    private void startLocation() {
        if (getApplication() instanceof MyApp) {
            ((MyApp)getApplication()).startLocation(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                        double lati = amapLocation.getLatitude();
                        double longti = amapLocation.getLongitude();
                        if (!isRequestingLocation) {
                            requestLocation(lati, longti);
                        }
                        ((MyApp)getApplication()).mLocationClient.stopLocation();
                    }
                }
            });
        }
    }

    /**
     * Posts the coordinates to the city lookup endpoint. A reply with code 1 is tagged with
     * funName "location" and sent to the page, for example {"code":1,...} becomes
     * {"code":1,...,"funName":"location"}. Replies with any other code and unparsable replies are
     * dropped without notice.
     */
    private void requestLocation(double lati, double longti) {
        isRequestingLocation = true;
        String locationUrl = "https://" + MyApp.getDomain() + "/index/getCityNameByLocation";
        RequestParams requestParams = new RequestParams(locationUrl);
        requestParams.addParameter("latitude", lati);
        requestParams.addParameter("longitude", longti);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                isRequestingLocation = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            int code = jsonObject.optInt("code");
                            if (code == 1) {
                                jsonObject.put("funName", "location");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getInfoFromNative(jsonObject.toString());
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isRequestingLocation = false;
                // A network error restarts the whole location flow. With retryTimes at 3, the
                // count goes 3→2→1→0, so the third failure after a restart is the last one
                // retried.
                if (retryTimes > 0) {
                    startLocation();
                    retryTimes--;
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                isRequestingLocation = false;
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Every file request lands in one of two callbacks. The openFileChooser overloads store a
     * single-Uri callback in mUploadMessage and open a GET_CONTENT chooser for any MIME type under
     * FILECHOOSER_RESULTCODE. onShowFileChooser stores a Uri[] callback in uploadMessage and uses
     * the intent that the WebView builds.
     */
    private void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            // For Android 3.0+
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A callback still pending from an earlier chooser is answered with null before it
                // is replaced, so the earlier request ends rather than being dropped.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // No activity can handle the intent, so the callback is cleared and false is
                    // returned to tell the WebView that no chooser was shown.
                    uploadMessage = null;
                    Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            //For Android 4.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(
                        Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            // For Android < 3.0
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded when a load starts, so the bridge's isOwnPage checks apply to the page now
            // loading and not the previous one.
            currentPageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The index check is by substring. webviewReady makes the block run only once, even if
            // INDEX is loaded again later.
            if (!webviewReady && url.contains(INDEX)) {
                webviewReady = true;
                startLocation();

                if (!TextUtils.isEmpty(push_json)) {
                    onPushMessage(push_json);
                }
                try {
                    // The sync manager is created before cookies are used. setCookie repeats this
                    // same create-then-sync order.
                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(MainActivity.this);
                    cookieSyncManager.sync();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returning true stops the WebView from loading the URL itself. Panorama pages open
         * MainLandScapActivity with the full URL, PDF pages are downloaded natively, and all other
         * URLs get the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            if (url.contains("/pano/index")) {
                Intent intent = new Intent(MainActivity.this, MainLandScapActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else if (url.contains("/member/pdf")) {
                String pdfUrl = url;
                // the PDF address follows the "?" of the page address
                if (url.contains("?http:") || url.contains("?https:")) {
                    int lastIndex = url.indexOf("?");
                    pdfUrl = url.substring(lastIndex + 1, url.length());
                }
                downloadPdf(pdfUrl);
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }
    }

    /**
     * Back on a page ending in "#/login" clears history and reloads INDEX, so back can't return to
     * pages visited before login. Otherwise back walks WebView history, and when there is none the
     * default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.getUrl() != null && webView.getUrl().endsWith("#/login")) {
            webView.clearHistory();
            webView.loadUrl(INDEX);
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { //表示按返回键 时的操作
            webView.goBack();   //后退
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Posts the script to the WebView's thread, so callers on any thread can use it. KitKat and
     * later use evaluateJavascript, which ignores the result here; older versions run it as a
     * javascript: URL. Every script is logged.
     */
    public void evaluateJavascript(final String script) {
        if (null != webView) {
            webView.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(script, null);
                    } else {
                        webView.loadUrl("javascript:" + script);
                    }
                    Log.e("evaluateJavascript", script);
                }
            });
        }
    }

    /**
     * JavaScript bridge published as appModel. Its methods run on the WebView's bridge thread, not
     * the UI thread. That is why they only post EventBus events, which are handled on the main
     * thread, and read currentPageUrl, which is volatile.
     */
    class AppModel {
        private Context context;

        public AppModel(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void postMessage(String str) {
            // Messages are accepted only while MyApp.isOwnPage approves the current page URL;
            // otherwise they are ignored silently.
            if (!MyApp.isOwnPage(currentPageUrl)) {
                return;
            }
            try {
                // only valid JSON messages are forwarded
                new JSONObject(str);
                // Handled by onJsMessage on the main thread. An invalid JSON string is logged and
                // dropped before it reaches EventBus.
                EventBus.getDefault().post(new MsgEvent(str));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getNativeVersion() {
            // Unlike the other two bridge methods, this one has no page check and returns the
            // versionName, or "" if it can't be read.
            return MainActivity.getVersionName(MainActivity.this);
        }

        @JavascriptInterface
        public void updateApk(String url, boolean isForceUpdate) {
            if (!MyApp.isOwnPage(currentPageUrl)) {
                return;
            }
            // Handled by onUpdatePush on the main thread, which downloads the package from url.
            EventBus.getDefault().post(new UpdateEvent(url, isForceUpdate));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJsMessage(MsgEvent event) {
        String message = event.getMessage();
        JSONObject msgJson;
        String funName = "";
        try {
            msgJson = new JSONObject(message);
            funName = msgJson.optString("funName");
            if ("isWXInstalled".equals(funName)) {
                int code = -1;
                Platform wexin = ShareSDK.getPlatform(Wechat.NAME); //微信朋友
                boolean isValid = wexin.isClientValid();
                if (isValid) {
                    code = 0;
                } else {
                    code = -1;
                }
                msgJson.put("code", code);
                getInfoFromNative(msgJson.toString());
            } else if ("wxLogin".equals(funName)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLogin();
                    }
                });
            } else if ("wxPay".equals(funName) || "AliPay".equals(funName)) {
                requestToPay(msgJson, funName);
            } else if ("loadpdf".equals(funName)) {
                String url = msgJson.optString("url");
                downloadPdf(url);
            } else if ("setAlias".equals(funName)) {
                // setAlias takes no data from the message; the alias and tag come from the
                // server's service-type reply.
                pushRegister();
            } else if ("clearAlias".equals(funName)) {
                // An empty alias with no tags clears the push registration for this device.
                setupPushAlias("", "");
            } else if ("tel".equals(funName)) {
                String num = msgJson.optString("num");
                makePhoneCall(num);
            }  else if ("cookie".equals(funName)) {
                String url = msgJson.optString("url");
                String cookie = msgJson.optString("cookie");
                setCookie(url, cookie);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * CookieSyncManager.createInstance must come before getInstance, which throws if no instance
     * exists. The final sync flushes the new cookie to storage.
     */
    private void setCookie(String url, String cookie) {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
        CookieSyncManager.getInstance().sync();
    }


    /**
     * Uses ACTION_DIAL, which opens the dialer with the trimmed number filled in but doesn't place
     * the call. A null or empty number does nothing.
     */
    private void makePhoneCall(final String tel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(tel)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + tel.trim()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends the WebView's cookies for the domain as a Cookie header, so the server sees the
     * logged-in session. A true status sets the alias to member_id with one tag chosen from
     * "type"; an unknown type gives no tag. A false status clears the alias. Network errors and
     * empty replies leave the registration unchanged.
     */
    private void pushRegister() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieStr = cookieManager.getCookie(MyApp.getDomain());
        RequestParams requestParams = new RequestParams("https://" + MyApp.getDomain() + "/service/getServiceType");
        requestParams.setUseCookie(true);
        requestParams.addHeader("Cookie", cookieStr);
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            boolean status = jsonObject.optBoolean("status");
                            if (status) {
                                String member_id = jsonObject.optString("member_id");
                                String type = jsonObject.optString("type");
                                String typeTag = "";
                                if ("supplier".equals(type)) {
                                    typeTag = "供应商";
                                } else if ("partner".equals(type)) {
                                    typeTag = "合伙人";
                                } else if ("company".equals(type)) {
                                    typeTag = "装饰公司";
                                }
                                setupPushAlias(member_id, typeTag);
                            } else {
                                setupPushAlias("", "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * An empty typeTag gives an empty tag set instead of a set holding "". The JPush result is
     * ignored.
     */
    private void setupPushAlias(String member_id, String typeTag) {
        Set<String> tags = new HashSet<>();
        if (!TextUtils.isEmpty(typeTag)) {
            tags.add(typeTag);
        }

        JPushInterface.setAliasAndTags(this, member_id, tags, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {

            }
        });
    }

    /**
     * JSONObject.quote turns the payload into an escaped JS string literal: {"a":1} becomes
     * getInfoFromNative("{\"a\":1}"). The page must define a global getInfoFromNative that takes a
     * string.
     */
    public void getInfoFromNative(String param) {
        // pass the parameter as an escaped JS string literal
        String jsMethod = "getInfoFromNative(" + JSONObject.quote(param) + ")";
        evaluateJavascript(jsMethod);
    }

    @Override
    public Resources getResources() {
        //禁止app字体大小跟随系统字体大小调节
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // fontScale is forced to 1 on every call, so system font size settings don't change text
        // size in the activity.
        configuration.fontScale = 1;
        resources.updateConfiguration(null, null);
        return resources;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering events to the destroyed activity; the
        // WebView is then destroyed to free it.
        EventBus.getDefault().unregister(this);
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Tags the payload with funName "messageList" and sends it to the page 500 ms later through
     * the WebView's queue. A payload that isn't JSON is logged and dropped.
     */
    private void onPushMessage(final String push_json) {
        if (webView != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(push_json);
                        jsonObject.put("funName", "messageList");
                        getInfoFromNative(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Without usable external storage, the URL is handed to any app that can view it. Otherwise
     * the file is saved as <millis>.pdf in external storage and opened with a PDF viewer. If no
     * viewer exists, the URL is opened instead.
     */
    private void downloadPdf(String url) {
        if (!FileUtils.sdCardCanUse()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uriView = Uri.parse(url);
            intent.setData(uriView);
            startActivity(intent);
        } else {
            // The dialog is reused across downloads; only a reused one gets its message reset.
            if (downLoadProgress != null) {
                downLoadProgress.setMessage("请稍后...");
            } else {
                downLoadProgress = new ProgressDialog(this);
            }

            // The timestamp name gives each download a new file, so earlier PDFs are not
            // overwritten.
            File pdffile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".pdf");
            final String savePath = pdffile.getAbsolutePath();
            RequestParams entity = new RequestParams(url);
            entity.setSaveFilePath(savePath);
            x.http().get(entity, new Callback.ProgressCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    downLoadProgress.cancel();
                    File postionFile = new File(savePath);
                    if (postionFile.exists()) {
                        Uri path = Uri.fromFile(postionFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, "没找到适用的App", Toast.LENGTH_SHORT).show();

                            Intent webIntent = new Intent();
                            webIntent.setAction(Intent.ACTION_VIEW);
                            Uri uriView = Uri.parse(url);
                            webIntent.setData(uriView);
                            startActivity(webIntent);
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    downLoadProgress.cancel();
                    Toast.makeText(MainActivity.this, "下载文件失败，请重试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    downLoadProgress.cancel();
                    Toast.makeText(MainActivity.this, "下载文件失败，请重试", Toast.LENGTH_SHORT).show();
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
                        // The multiply is done in long to avoid int overflow on large files:
                        // 512000 of 2048000 bytes gives 100*512000/2048000 = 25. When the size is
                        // unknown, total is 0 or less and the message is left as is.
                        int percent = (int) (100L * current / total);
                        downLoadProgress.setMessage(String.format("已下载%s", percent) + "%");
                    }
                }
            });
        }
    }


    /**
     * Returns the installed package's versionName, or "" when the package can't be found.
     */
    public static String getVersionName(Context ctx) {
        String appName = "";
        PackageManager pm = ctx.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            appName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("错误", e);
        }

        return appName;
    }


    /**
     * Posts {"userInfo": <profile>} to the login endpoint. The openid is kept in loginOpenId so
     * the reply can carry it. A reply that isn't JSON is sent to onError and shown as a toast.
     * Otherwise the reply is tagged with funName "wxLogin" and the openid and sent to the page.
     */
    private void requestLogin(JSONObject jsonObject) {
        mProgressDialog.show();
        String requestLoginUrl = "https://" + MyApp.getDomain() + "/wxlogin";
        RequestParams params = new RequestParams(requestLoginUrl);
        try {
            loginOpenId = jsonObject.optString("openid");
            JSONObject body = new JSONObject();
            body.put("userInfo", jsonObject);
            String bodyContent = body.toString();
            params.setBodyContent(bodyContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                mProgressDialog.cancel();
            }

            @Override
            public void onSuccess(String result) {
                mProgressDialog.cancel();
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    jsonResult.put("funName", "wxLogin");
                    jsonResult.put("openid", loginOpenId);
                    getInfoFromNative(jsonResult.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(new RuntimeException("json格式错误"), false);
                }
            }
        });
    }

    /**
     * removeAccount(true) drops any cached authorisation, so every login authorises again.
     * showUser requests the profile, whose fields arrive as the map in onComplete and start
     * requestLogin.
     */
    public void onLogin() {
        mProgressDialog.show();
        cn.sharesdk.framework.ShareSDK.initSDK(this);
        Platform wexin = ShareSDK.getPlatform(Wechat.NAME); //微信朋友
        wexin.setPlatformActionListener(mPlatformActionListener);
        wexin.removeAccount(true);
        wexin.SSOSetting(false);
        wexin.authorize();
        wexin.showUser(null);
    }
    /**
     * openid of the login in progress, written by requestLogin and read when its reply arrives.
     */
    String loginOpenId = "";

    /**
     * The listener callbacks may arrive off the UI thread, so each one moves to it with
     * runOnUiThread before touching the dialog or showing toasts.
     */
    PlatformActionListener mPlatformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, final HashMap<String, Object> hashMap) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.cancel();
                    try {
                        // The profile map becomes the userInfo object posted to the login
                        // endpoint. A failure here is reported like an authorisation error.
                        JSONObject jsonObject = new JSONObject(hashMap);
                        requestLogin(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(platform, 0, new RuntimeException(""));
                    }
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
                    Toast.makeText(MainActivity.this, "微信验证失败", Toast.LENGTH_SHORT).show();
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

    /**
     * Picks the WeChat or Alipay endpoint by payType and sends oid, type and client=member as
     * query parameters. A reply with code "1" and a payInfo field starts the matching payment SDK.
     * Any other reply is passed to the page unchanged. WeChat's payInfo is read as an object,
     * Alipay's as a string.
     */
    public void requestToPay(JSONObject paramStr, final String payType) {
        mProgressDialog.show();
        final String oid = paramStr.optString("oid");
        String payUrl = "";
        if ("wxPay".equals(payType)) {
            payUrl = "https://" + MyApp.getApiDomain() + "/wechat/topay";
        } else {
            payUrl = "https://" + MyApp.getApiDomain() + "/alipay/topay";
        }
        RequestParams entity = new RequestParams(payUrl);
        entity.addQueryStringParameter("oid", oid);
        entity.addQueryStringParameter("type", paramStr.optString("type"));
        entity.addQueryStringParameter("client", "member");
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                mProgressDialog.cancel();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("code");
                    if ("1".equals(status) && jsonObject.has("payInfo")) {
                        if ("wxPay".equals(payType)) {
                            JSONObject payInfo = jsonObject.optJSONObject("payInfo");
                            goToWechatPay(payInfo, oid);
                        } else {
                            goToAliPay(jsonObject.optString("payInfo"), oid);
                        }
                    } else {
                        getInfoFromNative(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(new RuntimeException(""), false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mProgressDialog.cancel();
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                mProgressDialog.cancel();
            }
        });
    }

    /**
     * Order id of the Alipay payment in progress, echoed as order_id in onAlipay.
     */
    private String currentAliOid = "";

    /**
     * PayTask.pay blocks until the payment ends, so it runs on a new thread. Its raw result is
     * posted on EventBus and handled by onAlipay on the main thread.
     */
    private void goToAliPay(final String payInfo, String oid) {
        this.currentAliOid = oid;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.this);
                String result = alipay.pay(payInfo);
                EventBus.getDefault().post(new AliPayEvent(result));
            }
        };

        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * 调用微信支付
     *
     * @param json
     */
    private void goToWechatPay(JSONObject json, String oid) {
        // Copies the server's signed fields into the request. packageValue is fixed to
        // "Sign=WXPay" and extData carries the order id. The result returns later as a
        // WechatPayEvent, and onWechatEvent reports it with currentOrderId.
        PayReq req = new PayReq();
        req.appId = json.optString("appid");
        req.partnerId = json.optString("partnerid");
        req.prepayId = json.optString("prepayid");
        req.nonceStr = json.optString("noncestr");
        req.timeStamp = json.optString("timestamp");
        req.packageValue = "Sign=WXPay";
        req.sign = json.optString("sign");
        req.extData = oid;
        api.registerApp(req.appId);
        api.sendReq(req);
        currentOrderId = oid;

    }
    /**
     * Order id of the WeChat payment in progress, set after sendReq and reported by onWechatEvent.
     */
    String currentOrderId = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushMsg(OnPushMessageEvent event) {
        String msg = event.getJson();
        onPushMessage(msg);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlipay(AliPayEvent event) {
        PayResult payResult = new PayResult(event.getResult());

        String resultString = payResult.getResult();
        try {
            JSONObject aliResul = new JSONObject(resultString);
            JSONObject payResultObj = aliResul.getJSONObject("alipay_trade_app_pay_response");
            payResultObj.put("funName", "AliPay");
            payResultObj.put("order_id", currentAliOid);
            getInfoFromNative(payResultObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "支付错误，请重新查询订单", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWechatEvent(WechatPayEvent event) {
        try {
            BaseResp resp = event.getBaseResp();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("funName", "wxPay");
                jsonObject.put("code", resp.errCode);
                jsonObject.put("msg", TextUtils.isEmpty(resp.errStr) ? "success": resp.errStr);
                jsonObject.put("order_id", currentOrderId);
                getInfoFromNative(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The photo goes to <millis>.jpg in external storage. mkdirs makes sure the parent directory
     * exists before the camera writes there. onActivityResult returns the file's Uri through
     * mUploadMessage.
     */
    private void seletctCamera() {
        if (ExistSDCard()) {
            //创建保存照片的位置
            cameraFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
            cameraFile.getParentFile().mkdirs();
            startActivityForResult(
                    new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                            MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
                    REQUEST_CODE_CAMERA);

        } else {
            Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 选择本地图片
     */
    private void selectLocal() {
        // Picks one image from the media store; onActivityResult resolves its path for
        // REQUEST_CODE_CAMERA's sibling code REQUEST_CODE_LOCAL.
        Intent intent = new Intent(
                Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    /**
     * 判断sdcard卡是否存在
     *
     * @return
     */
    private boolean ExistSDCard() {
        // True only when external storage is in the MEDIA_MOUNTED state.
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Runs on the UI thread because it is reached from the chooser bridge's thread. Cancelling the
     * dialog answers the pending mUploadMessage with null, so the request ends.
     */
    public void showSelectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.seledialog(MainActivity.this, new SeleMethodDialogcallback() {
                    @Override
                    public void seletlocal() {
                        selectLocal();
                    }

                    @Override
                    public void seletcamera() {
                        seletctCamera();
                    }

                    @Override
                    public void onCancel() {
                        if (mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                        }
                    }
                });
            }
        });

    }

    /**
     * Bridge published as chooser. chooseImg sets a fresh mUploadMessage whose Uri is passed to
     * the page's onChooserResult as a string; a null result (cancel or failure) sends nothing to
     * the page.
     */
    class ChoooserJsImp {
        @JavascriptInterface
        public void chooseImg() {
            mUploadMessage = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(final Uri value) {
                    if (value != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String url = value.toString();
                                webView.loadUrl("javascript:onChooserResult('" + url + "');");
                            }
                        });
                    }
                }
            };
            showSelectDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePush(final UpdateEvent updateEvent) {
        if (!FileUtils.sdCardCanUse()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uriView = Uri.parse(updateEvent.getUrl());
            intent.setData(uriView);
            startActivity(intent);
        } else {
            if (updateProgress != null) {
                updateProgress.setMessage("请稍后...");
            } else {
                updateProgress = new ProgressDialog(this);
                updateProgress.setMessage("请稍后...");
                updateProgress.setCancelable(false);
            }

            File apkFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".apk");
            final String savePath = apkFile.getAbsolutePath();
            RequestParams entity = new RequestParams(updateEvent.getUrl());
            entity.setSaveFilePath(savePath);

            x.http().get(entity, new Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                    updateProgress.show();
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    Log.e("down", String.format("total %s, current %s, isDownloading %s", total, current, isDownloading));
                    if (total > 0) {
                        // Same long arithmetic as the PDF download: 3000000 of 12000000 bytes
                        // shows 25.
                        int percent = (int) (100L * current / total);
                        updateProgress.setMessage(String.format("已下载%s", percent) + "%");
                    }
                }

                @Override
                public void onSuccess(File result) {
                    updateProgress.cancel();
                    File postionFile = new File(savePath);
                    installApk(postionFile, updateEvent.isForceUpdate());
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    updateProgress.cancel();
                    onUpdateFaided(updateEvent);
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    updateProgress.cancel();
                    onUpdateFaided(updateEvent);
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    /**
     * Starts the installer at once. For a forced update it also shows a blocking dialog.
     */
    private void installApk(final File file, final boolean isForceUpdate) {
        installApk(file);
        showInstallDialog(file, isForceUpdate);
    }

    /**
     * Only forced updates show this dialog. It can't be dismissed, and its button starts the
     * installer again and shows the dialog again, so the user is kept on the install prompt.
     */
    private void showInstallDialog(final File file, final boolean isForceUpdate) {
        if (isForceUpdate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("版本下载完成，点击安装")
                    .setPositiveButton("安装", new DialogInterface.OnClickListener() {//添加确定按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installApk(file);
                            if (isForceUpdate) {
                                showInstallDialog(file, isForceUpdate);
                            }
                        }
                    });
            if (isForceUpdate) {
                builder.setCancelable(false);
            } else {
                builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {//添加返回按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {//响应事件
                        dialog.cancel();
                    }
                });

            }
            builder.create().show();
        }
    }

    /**
     * Opens the package with the system installer through a file Uri and the package-archive MIME
     * type.
     */
    private void installApk(final File postionFile) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setDataAndType(Uri.fromFile(postionFile),
                "application/vnd.android.package-archive");
        startActivity(install);
    }

    /**
     * Retry runs onUpdatePush again with the same event, so the URL and the forced flag carry
     * over. A forced update gets a dialog that can't be dismissed and has no ignore button.
     */
    private void onUpdateFaided(final UpdateEvent updateEvent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage("版本更新失败，请重试")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {//添加确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUpdatePush(updateEvent);
                    }
                });
        if (updateEvent.isForceUpdate()) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {//添加返回按钮
                @Override
                public void onClick(DialogInterface dialog, int which) {//响应事件
                    dialog.cancel();
                }
            });
        }
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE:
                if (null == mUploadMessage)
                    return;
                Uri result = data == null || resultCode != RESULT_OK ? null
                        : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
            case REQUEST_SELECT_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage == null)
                        return;
                    // parseResult converts the result into the Uri[] the WebView expects, or null
                    // when the chooser was cancelled.
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    uploadMessage = null;
                }
                break;
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_LOCAL:
                if (null == mUploadMessage)
                    return;
                // Camera results use the saved cameraFile; picked images are resolved to a file
                // Uri where possible. Any result other than RESULT_OK gives null.
                Uri picked = resultCode != RESULT_OK ? null : requestCode == REQUEST_CODE_CAMERA
                        ? Uri.fromFile(cameraFile) : getRealFilePath(this, data == null ? null : data.getData());
                mUploadMessage.onReceiveValue(picked);
                mUploadMessage = null;
                break;
            default:
                break;
        }
    }

    public Uri getRealFilePath(Context context, Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        String data = cursor.getString(index);
                        cursor.close();
                        return Uri.fromFile(new File(data));
                    }
                }
                cursor.close();
            }
        }
        return uri;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Lifecycle calls are passed on to the WebView so it pauses and resumes with the
            // activity.
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }
}
