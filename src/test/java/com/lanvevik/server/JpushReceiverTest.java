/*
 * Checks the JPush broadcast path. A received custom message becomes a notification built from
 * aps.alert, and opening it starts MainActivity with the whole message as push_msg. With
 * MainActivity already running, an opened notification goes straight to its page and no new
 * activity is started.
 */
package com.lanvevik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class JpushReceiverTest extends AppTestBase {
    /**
     * push_type 2 marks a push that is carried on; the first test shows that opening one with
     * push_type 1 starts MainActivity without push_msg.
     */
    private static final String MESSAGE = "{\"aps\":{\"alert\":{\"title\":\"Order\",\"body\":\"Shipped\"}},\"push_type\":2}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The broadcast is limited to this package, and the main looper is idled so that receivers run
     * before the asserts.
     */
    private void opened(String extra) {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageBecomesANotificationWhoseOpeningStartsMainActivityWithThePush() throws Exception {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, MESSAGE));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Order", shadowOf(notification).getContentTitle());
        assertEquals("Shipped", shadowOf(notification).getContentText());

        // Sending the content intent does what a tap would do; the started intent must carry
        // MESSAGE unchanged.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MESSAGE, main.getStringExtra("push_msg"));

        opened("{\"push_type\":1}");
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("push_msg"));
    }

    @Test
    public void withMainActivityRunningTheOpenedPushGoesToThePage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        opened("{\"push_type\":2,\"id\":9}");
        // The page gets the push only after a delay, so 500 ms of looper time are allowed; no
        // activity is started because one is already running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(9, pageGot((WebView) main.findViewById(R.id.webview)).getInt("id"));
    }
}
