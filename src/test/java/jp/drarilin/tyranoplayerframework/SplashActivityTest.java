/*
 * Tests SplashActivity under Robolectric's paused main looper: its delayed jump to the activity
 * named in meta-data, the swallowed back key and asset image loading. Each test gets a new splash
 * from the @Before method, which also records the uptime at creation so delays are measured from
 * then.
 */
package jp.drarilin.tyranoplayerframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity splash;
    private long launchedAt;

    @Before
    public void launch() {
        // Read before setup, which itself moves the clock on.
        launchedAt = SystemClock.uptimeMillis();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void opensTheMetaDataActivityAfterFiveSeconds() {
        // Showing the splash moves the clock on a few frames; the 5 s count from its creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launchedAt + 4999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // One more millisecond reaches 5000 ms, when the splash starts MainActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backKeyDoesNothing() {
        // Returning true means the key is consumed, and the splash does not finish.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void getImageResourceShowsAnAssetAndLeavesAMissingOneEmpty() {
        ImageView found = new ImageView(splash);
        // The asset decodes into a BitmapDrawable holding a bitmap.
        splash.getImageResource("splash.png", found);
        assertNotNull(((BitmapDrawable) found.getDrawable()).getBitmap());

        ImageView missing = new ImageView(splash);
        // A missing asset leaves the view with no drawable rather than throwing.
        splash.getImageResource("missing.png", missing);
        assertNull(missing.getDrawable());
    }
}
