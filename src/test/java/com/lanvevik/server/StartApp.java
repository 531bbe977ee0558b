/*
 * Runs the launch path end to end and prints each stage instead of asserting. The splash is built,
 * left either to finish or to show an ad, then given two seconds of main-looper time. The activity
 * it started is then built from that very intent, and its loaded URL is printed. Extending
 * AppTestBase brings the backend up and resets singletons around the run.
 */
package com.lanvevik.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README), kept out of the test suite: brings the backend stand-in up and runs the app in
 * its host, Robolectric, from the launcher as the manifest declares it, printing what the app did.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in on https://" + MyApp.getDomain());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Either outcome ends the wait: finishing means no ad was shown, while a drawable means
        // the ad arrived.
        waitFor(() -> welcome.isFinishing() || welcome.adImageView.getDrawable() != null);
        System.out.println("splash asked the backend: " + backend.Backend.requests
                + (welcome.adImageView.getDrawable() != null ? ", ad shown" : ", no ad"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        System.out.println("opened: " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        System.out.println("MainActivity loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
