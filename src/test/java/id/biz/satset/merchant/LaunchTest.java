/*
 * Checks the launch path under Robolectric: Splash245 must start MainActivity and finish itself
 * after about five seconds on the main looper, and MainActivity built from that intent must show
 * the bundled welcome page in a WebView for a signed-out merchant.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashOpensMainActivityWhichWelcomesASignedOutMerchant() {
        ActivityController<Splash245> splash = Robolectric.buildActivity(Splash245.class).setup();
        // Nothing may start by 4900 ms and something must by 5100 ms, so the splash delay lies
        // between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The page is taken to be the first child of the content frame, and the cast fails the
        // test if another view sits there.
        WebView page = (WebView) content.getChildAt(0);
        assertEquals("file:///android_asset/merchant-welcome.html", shadowOf(page).getLastLoadedUrl());
    }
}
