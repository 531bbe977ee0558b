/*
 * Shared base for the Robolectric tests. Before each test it starts the backend on the port named
 * in the app's domain and empties its request log; after each test it resets the process-wide
 * singletons and switches the tests touch, so later tests start clean. Its static helpers turn
 * asynchronous replies into waits: waitFor polls while idling the main looper, pageGot decodes the
 * last getInfoFromNative call on a WebView, and waitForPage combines the two.
 */
package com.lanvevik.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import backend.Backend;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alipay.sdk.app.PayTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as MyApp and the manifest join it, against the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() throws Exception {
        // For example, domain localhost:8443 gives port 8443; the log is cleared so per-test
        // request counts start at zero.
        Backend.start(URI.create("https://" + MyApp.getDomain()).getPort());
        Backend.requests.clear();
    }

    @After
    public void resetSingletons() throws Exception {
        // Destroyed so that the next test's MyApp.onCreate can initialise it again.
        ImageLoader.getInstance().destroy();
        // Nulling EventBus's private default instance makes the next getDefault build a fresh bus,
        // so subscribers from finished activities get no later events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        PayTask.setPaid(false);
        WXAPIFactory.setPaid(false);
        ShareSDK.getPlatform(Wechat.NAME).signIn(null);
        System.clearProperty("backend.noAd");
        System.clearProperty("backend.down");
        System.clearProperty("backend.chunked");
    }

    /** runs the main looper until the condition holds, as worker threads call back */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; idling on each round runs the callbacks
        // that worker threads posted to the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** what the app last handed the page through getInfoFromNative, or null */
    static JSONObject pageGot(WebView webView) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("getInfoFromNative(")) {
            return null;
        }
        try {
            // The argument is a quoted JSON string holding the message object, so it is read as a
            // string value first and then parsed; for example, getInfoFromNative("{\"code\":1}")
            // gives an object with code 1.
            return new JSONObject((String) new JSONTokener(js.substring("getInfoFromNative(".length())).nextValue());
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /** waits until the page gets a message with this funName */
    static JSONObject waitForPage(WebView webView, String funName) throws InterruptedException {
        waitFor(() -> pageGot(webView) != null && funName.equals(pageGot(webView).optString("funName")));
        return pageGot(webView);
    }
}
