/*
 * Drives MainActivity through its WebView as a page would. Each test starts the activity and
 * reports the index as the started page, then calls the appModel and chooser bridges or the
 * WebView and chrome clients directly. Answers are read back from the evaluated JavaScript,
 * started intents, toasts, dialogs, preferences and the backend's request log. Replies that come
 * from worker threads are awaited with waitFor, which keeps idling the main looper. The PayTask
 * paid flag, ShareSDK sign-in and backend properties set here are reset after each test by
 * AppTestBase.
 */
package com.lanvevik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import backend.Backend;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alipay.sdk.app.PayTask;
import com.lanvevik.server.wxapi.WXPayEntryActivity;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    /**
     * The page MainActivity must load, as the first test asserts; because it is one of the app's
     * own pages, the bridges answer calls made from it.
     */
    private static final String INDEX = "https://localhost:8443/service";
    /**
     * Files served by the backend: sample.pdf and app.apk exist, while requests for missing.pdf
     * and missing.apk fail.
     */
    private static final String FILES = "https://localhost:8443/files/";

    private MainActivity main;
    private WebView webView;

    /**
     * Reporting the index as the started page is what enables the bridges; they stay silent while
     * a foreign page is the started one, as the cookie and updateApk checks show.
     */
    private MainActivity start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = main.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, INDEX, null);
        return main;
    }

    /**
     * Calls postMessage as page JavaScript would, then runs what it posted to the main looper, so
     * direct replies are visible at once; replies from worker threads still need waitFor.
     */
    private void post(String json) {
        ((MainActivity.AppModel) shadowOf(webView).getJavascriptInterface("appModel")).postMessage(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls with peek, which leaves the intent queued, then takes it with get so the next check
     * starts from an empty queue.
     */
    private Intent waitForStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The first finish starts location and the handing on of a pending push, as the first test
     * shows.
     */
    private void finishPage() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
    }

    /**
     * Grants fine location and feeds one GPS fix to the shadow LocationManager, which the location
     * test expects to resolve to a particular city.
     */
    private void simulateLocation(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Counts exact request lines, such as "POST /index/getCityNameByLocation", in the backend's
     * log.
     */
    private int requestsTo(String request) {
        return Collections.frequency(Backend.requests, request);
    }

    @Test
    public void loadsTheIndexWithBridgesAndOnFirstFinishStartsLocationAndHandsOnThePush() throws Exception {
        simulateLocation(31.2, 121.5);
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push_msg", "{\"id\":7}"));
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("chooser"));
        // The push from the push_msg extra follows the location reply, so the test waits for
        // location, then allows 500 ms of looper time before the last page message is messageList
        // with id 7.
        finishPage();
        waitForPage(webView, "location");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JSONObject push = pageGot(webView);
        assertEquals("messageList", push.getString("funName"));
        assertEquals(7, push.getInt("id"));
    }

    @Test
    public void locationGivesThePageTheCityAndAnErrorRetriesThreeTimes() throws Exception {
        simulateLocation(31.2, 121.5);
        start(null);
        finishPage();
        // With the backend up, one fix gives the page code 1 and the city name.
        JSONObject city = waitForPage(webView, "location");
        assertEquals(1, city.getInt("code"));
        assertEquals("上海", city.getString("city"));

        // With the backend failing, the second activity tries the lookup once and retries it three
        // times: one request from the first activity plus four makes 5.
        System.setProperty("backend.down", "true");
        start(null);
        finishPage();
        waitFor(() -> requestsTo("POST /index/getCityNameByLocation") == 5);
        // After a pause and another idle the count is still 5, so the retries stop after the
        // third.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, requestsTo("POST /index/getCityNameByLocation"));
    }

    @Test
    public void isWXInstalledAnswersWhetherAWechatClientIsThereAndInvalidJsonIsDropped() throws Exception {
        start(null);
        // Unterminated JSON is dropped, and nothing is evaluated on the page.
        post("{\"funName\":\"isWXInstalled\"");
        assertNull(pageGot(webView));
        post("{\"funName\":\"isWXInstalled\"}");
        // Without a signed-in user the code is -1; after signIn with a user map it becomes 0.
        assertEquals(-1, pageGot(webView).getInt("code"));
        ShareSDK.getPlatform(Wechat.NAME).signIn(new HashMap<>());
        post("{\"funName\":\"isWXInstalled\"}");
        assertEquals(0, pageGot(webView).getInt("code"));
    }

    @Test
    public void wxLoginSendsTheUserInfoAndHandsTheReplyToThePage() throws Exception {
        start(null);
        post("{\"funName\":\"wxLogin\"}");
        // Without a signed-in user, the outcome is a fixed failure toast.
        assertEquals("微信验证失败", ShadowToast.getTextOfLatestToast());

        HashMap<String, Object> user = new HashMap<>();
        user.put("openid", "o-42");
        user.put("nickname", "Ann");
        // The signed-in map is what the bridge sends; the page reply carries code 1 with the same
        // openid and nickname.
        ShareSDK.getPlatform(Wechat.NAME).signIn(user);
        post("{\"funName\":\"wxLogin\"}");
        JSONObject reply = waitForPage(webView, "wxLogin");
        assertEquals(1, reply.getInt("code"));
        assertEquals("o-42", reply.getString("openid"));
        assertEquals("Ann", reply.getString("nickname"));
    }

    @Test
    public void wxPayResultComesBackThroughWXPayEntryActivity() throws Exception {
        start(null);
        post("{\"funName\":\"wxPay\",\"oid\":\"A17\",\"type\":\"goods\"}");
        // The order request reaches /wechat/topay with oid, type and client=member exactly once,
        // and the pay flow ends by starting WXPayEntryActivity.
        Intent wechat = waitForStarted(main);
        assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
        assertTrue(requestsTo("POST /wechat/topay?oid=A17&type=goods&client=member") == 1);
        // Building the entry activity from that intent delivers the response at once: it finishes,
        // and the page gets wxPay with code -2 while WXAPIFactory's paid flag stays false, plus
        // order id A17.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, wechat).setup().get();
        assertTrue(entry.isFinishing());
        JSONObject result = waitForPage(webView, "wxPay");
        assertEquals(-2, result.getInt("code"));
        assertEquals("A17", result.getString("order_id"));

        // Without oid, no payment is started; the page gets a reply that carries a message and
        // code 0.
        post("{\"funName\":\"wxPay\",\"type\":\"goods\"}");
        waitFor(() -> pageGot(webView).has("message"));
        assertEquals("0", pageGot(webView).getString("code"));
    }

    @Test
    public void aliPayHandsThePaidResultToThePageAndToastsAnUnpaidOne() throws Exception {
        start(null);
        // With PayTask's paid flag set, the page gets the order id as both order_id and
        // out_trade_no, along with code 10000.
        PayTask.setPaid(true);
        post("{\"funName\":\"AliPay\",\"oid\":\"B5\",\"type\":\"goods\"}");
        JSONObject paid = waitForPage(webView, "AliPay");
        assertEquals("B5", paid.getString("order_id"));
        assertEquals("B5", paid.getString("out_trade_no"));
        assertEquals("10000", paid.getString("code"));

        PayTask.setPaid(false);
        // When unpaid, the page message is replaced by a fixed error toast.
        post("{\"funName\":\"AliPay\",\"oid\":\"B6\"}");
        waitFor(() -> "支付错误，请重新查询订单".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadpdfDownloadsAndViewsThePdfOrOpensTheBrowserWithoutStorageOrToastsAFailure() throws Exception {
        start(null);
        post("{\"funName\":\"loadpdf\",\"url\":\"" + FILES + "sample.pdf\"}");
        // Before the test marks storage as mounted, the pdf is not downloaded; the started
        // intent's data is the URL itself.
        assertEquals(FILES + "sample.pdf", shadowOf(main).getNextStartedActivity().getDataString());

        // Mounted storage makes the bridge download first: the view intent names a local file
        // typed application/pdf, and its 329 bytes are the served sample.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        post("{\"funName\":\"loadpdf\",\"url\":\"" + FILES + "sample.pdf\"}");
        Intent view = waitForStarted(main);
        assertEquals("application/pdf", view.getType());
        assertEquals(329, new File(view.getData().getPath()).length());

        // A file the backend lacks ends in a retry toast.
        post("{\"funName\":\"loadpdf\",\"url\":\"" + FILES + "missing.pdf\"}");
        waitFor(() -> "下载文件失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setAliasTagsTheMemberFromTheCookieAndClearAliasClearsIt() throws Exception {
        start(null);
        SharedPreferences jpush = main.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        // Cookies posted for the index host are stored one by one; setAlias then uses member_id 42
        // as the alias and turns type=supplier into a single tag, both written to the jpush
        // preferences.
        post("{\"funName\":\"cookie\",\"url\":\"https://localhost:8443\",\"cookie\":\"member_id=42\"}");
        post("{\"funName\":\"cookie\",\"url\":\"https://localhost:8443\",\"cookie\":\"type=supplier\"}");
        post("{\"funName\":\"setAlias\"}");
        waitFor(() -> "42".equals(jpush.getString("alias", null)));
        assertEquals(Collections.singleton("供应商"), jpush.getStringSet("tags", null));

        // clearAlias resets the alias to the empty string and the tags to an empty set.
        post("{\"funName\":\"clearAlias\"}");
        assertEquals("", jpush.getString("alias", null));
        assertTrue(jpush.getStringSet("tags", null).isEmpty());

        // Once a foreign page has started, the cookie bridge ignores calls, so member_id=66 never
        // reaches the cookie store.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/", null);
        post("{\"funName\":\"cookie\",\"url\":\"https://localhost:8443\",\"cookie\":\"member_id=66\"}");
        assertFalse(CookieManager.getInstance().getCookie("https://localhost:8443").contains("66"));
    }

    @Test
    public void telDials() throws Exception {
        start(null);
        // Surrounding spaces are trimmed from num before it becomes the tel: URI of a dial intent,
        // which opens the dialer rather than calling.
        post("{\"funName\":\"tel\",\"num\":\" 10086 \"}");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void getNativeVersionGivesTheManifestVersionName() {
        start(null);
        // Read straight from the bridge's return value with no page message; it must equal the
        // manifest's versionName.
        assertEquals("1.0.0", ((MainActivity.AppModel) shadowOf(webView).getJavascriptInterface("appModel")).getNativeVersion());
    }

    @Test
    public void updateApkInstallsAndAFailedDownloadIsRetried() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(null);
        MainActivity.AppModel appModel = (MainActivity.AppModel) shadowOf(webView).getJavascriptInterface("appModel");
        // A forced update downloads, starts the package installer and then shows a dialog that
        // cannot be cancelled.
        appModel.updateApk(FILES + "app.apk", true);
        Intent install = waitForStarted(main);
        assertEquals("application/vnd.android.package-archive", install.getType());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());

        // An unforced download that fails makes one request and shows the retry message; the
        // positive button downloads again, raising the count to 2.
        appModel.updateApk(FILES + "missing.apk", false);
        waitFor(() -> requestsTo("GET /files/missing.apk") == 1 && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "版本更新失败，请重试".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> requestsTo("GET /files/missing.apk") == 2);

        // From a foreign page updateApk does nothing: after 300 ms, app.apk has been fetched only
        // by the first call.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/", null);
        appModel.updateApk(FILES + "app.apk", true);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requestsTo("GET /files/app.apk"));
    }

    @Test
    public void linksOpenTheLandscapeActivityOrThePdfAndBackOnLoginReloadsTheIndex() {
        start(null);
        // For a /member/pdf? link, everything after "pdf?" is the file URL that becomes the
        // started intent's data.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost:8443/member/pdf?" + FILES + "sample.pdf");
        assertEquals(FILES + "sample.pdf", shadowOf(main).getNextStartedActivity().getDataString());

        String pano = "https://localhost:8443/pano/index?id=3";
        // Pano pages are taken over (the method returns true) and handed to MainLandScapActivity
        // in the url extra.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pano));
        Intent landscape = shadowOf(main).getNextStartedActivity();
        assertEquals(MainLandScapActivity.class.getName(), landscape.getComponent().getClassName());
        assertEquals(pano, landscape.getStringExtra("url"));

        // Back on the #/login route is consumed and reloads the index instead of going back in
        // history.
        webView.loadUrl(INDEX + "#/login");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
    }

    /** Robolectric has no WebView provider: this parses the chooser's result as the provider does */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a data URI yields a one-element array; a cancel or empty data
            // gives null, which the file input test expects the callback to receive.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileInputGetsThePickedUriOrNullWhenCancelled() {
        start(null);
        // A one-slot array lets the lambda store what the callback receives.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        };
        // Returning true claims the chooser; the started intent is then answered with RESULT_OK
        // and a content URI, which must reach the callback as its first element.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), got[0][0]);

        // A second chooser answered with RESULT_CANCELED must still call back, overwriting the
        // earlier value with null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void chooseImgShowsTheDialogAndHandsThePickedImageToThePage() {
        start(null);
        ((MainActivity.ChoooserJsImp) shadowOf(webView).getJavascriptInterface("chooser")).chooseImg();
        // The dialog appears only after the main looper runs what chooseImg posted, so it is idled
        // before the local-pick icon is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.icon_formlocal).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        // The picked URI reaches the page through a loaded javascript: URL that calls
        // onChooserResult, not through getInfoFromNative.
        assertEquals("javascript:onChooserResult('file:///sdcard/a.jpg');", shadowOf(webView).getLastLoadedUrl());
    }
}
