/*
 * Checks the splash's two paths against the backend. With an ad, it waits two seconds of
 * main-looper time and then starts MainActivity exactly once. With no ad or a failing backend, it
 * starts MainActivity and finishes without waiting.
 */
package com.lanvevik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class WelcomeActivityTest extends AppTestBase {

    @Test
    public void showsTheAdForTwoSecondsThenOpensMainActivityOnce() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        waitFor(() -> welcome.adImageView.getDrawable() != null);
        assertTrue(backend.Backend.requests.contains("GET /appad"));
        // Nothing may start before the two seconds pass, even though the ad is already shown.
        assertNull(shadow.peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // A second get returns null, proving the start happened only once.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void withoutAnAdOrOnAnErrorReplyOpensMainActivityAtOnce() throws Exception {
        // Each property is cleared inside the loop, so the second pass sees only backend.down.
        for (String setting : new String[]{"backend.noAd", "backend.down"}) {
            System.setProperty(setting, "true");
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            waitFor(welcome::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
            System.clearProperty(setting);
        }
    }
}
