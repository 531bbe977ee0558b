/*
 * Runs MainLandScapActivity from an intent carrying a pano URL and checks, in one sequence, that
 * it loads that URL, answers bridge calls only from the app's own pages, opens /member/pdf? links,
 * toasts each message and reply, and downloads a pdf even when the reply has no length. The order
 * matters: a foreign page is started first to prove the bridge stays silent, then the pano page
 * enables it for the rest.
 */
package com.lanvevik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainLandScapActivityTest extends AppTestBase {

    @Test
    public void loadsTheUrlWithABackButtonOpensPdfLinksAndAnswersIsWXInstalledAndWxLogin() throws Exception {
        String pano = "https://localhost:8443/pano/index?id=3";
        MainLandScapActivity landscape = Robolectric.buildActivity(MainLandScapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainLandScapActivity.class).putExtra("url", pano)).setup().get();
        WebView webView = landscape.findViewById(R.id.webview);
        assertEquals(pano, shadowOf(webView).getLastLoadedUrl());
        MainLandScapActivity.AppModel appModel = (MainLandScapActivity.AppModel) shadowOf(webView).getJavascriptInterface("appModel");
        // While a foreign page is the started one, postMessage produces nothing on the page.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/", null);
        appModel.postMessage("{\"funName\":\"isWXInstalled\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppTestBase.pageGot(webView));
        // Starting the pano page, one of the app's own, makes the bridge answer and shows the back
        // button.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, pano, null);
        assertEquals(View.VISIBLE, landscape.findViewById(R.id.btn_back).getVisibility());
        String pdf = "https://localhost:8443/files/sample.pdf";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost:8443/member/pdf?" + pdf);
        assertEquals(pdf, shadowOf(landscape).getNextStartedActivity().getDataString());

        // Each incoming message is first toasted verbatim and then answered; the code is -1
        // because no one is signed in yet.
        appModel.postMessage("{\"funName\":\"isWXInstalled\"}");
        assertEquals("{\"funName\":\"isWXInstalled\"}", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, waitForPage(webView, "isWXInstalled").getInt("code"));

        HashMap<String, Object> user = new HashMap<>();
        user.put("openid", "o-7");
        user.put("nickname", "Bo");
        ShareSDK.getPlatform(Wechat.NAME).signIn(user);
        // Here the wxLogin reply reaches a toast, so the test parses the toast text; the backend's
        // first logged request is the login POST with userInfo in its query.
        appModel.postMessage("{\"funName\":\"wxLogin\"}");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("{"));
        JSONObject reply = new JSONObject(ShadowToast.getTextOfLatestToast());
        assertEquals(1, reply.getInt("code"));
        assertEquals("Bo", reply.getString("nickname"));
        assertTrue(backend.Backend.requests.get(0).startsWith("POST /wxlogin?userInfo="));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A chunked reply carries no length, and the download's progress message must still show
        // no minus sign.
        System.setProperty("backend.chunked", "true");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost:8443/member/pdf?" + pdf);
        waitFor(() -> shadowOf(landscape).peekNextStartedActivity() != null);
        assertEquals("application/pdf", shadowOf(landscape).getNextStartedActivity().getType());
        assertFalse(String.valueOf(shadowOf(landscape.downLoadProgress).getMessage()).contains("-"));
    }
}
