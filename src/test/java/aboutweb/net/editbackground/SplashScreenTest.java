/*
 * Checks the splash screen. It is the activity the launcher starts. A touch opens Start_Up and
 * finishes the splash well before its 2 s wait ends. Back or a recreate during the wait leads to
 * at most one start of Start_Up. The waits use real sleeps, and the started intents are polled
 * between them.
 */
package aboutweb.net.editbackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Also the app's start under Robolectric: the launcher's intent, then a touch. */
    @Test
    public void touchOpensStartUpAndFinishes() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("aboutweb.net.editbackground");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();

        long now = SystemClock.uptimeMillis();
        // A single finger-down at 10,10 is enough to end the splash.
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent next = null;
        // Well under the 2 s wait: only the touch can have ended it.
        for (int i = 0; i < 50 && next == null; i++) {
            // 50 rounds of 20 ms come to about 1 s.
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }

        assertEquals(Start_Up.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOrRotationDuringTheWaitOpensStartUpOnceAtMost() throws Exception {
        // Three splash screens wait at once: one left with back, one destroyed by the recreate,
        // and the one that replaces it.
        Robolectric.buildActivity(SplashScreen.class).setup().get().onBackPressed();
        ActivityController<SplashScreen> rotated = Robolectric.buildActivity(SplashScreen.class).setup();
        rotated.recreate();
        SplashScreen splash = rotated.get();

        // Past both 2 s waits: only the recreated screen opens Start_Up.
        Thread.sleep(2500);
        assertEquals(Start_Up.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Exactly one Start_Up start is recorded, and nothing after it.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
