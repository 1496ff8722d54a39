/*
 * Checks LauncherView's splash animation inside a plain Activity that shows zyw_start_layout.
 * After startAnimations the view holds four children. About one second later, the child at index 3
 * has moved left and the one at index 2 has moved right. By three seconds in all, every child has
 * been removed. Frames are paused and run only as advance moves the main looper's clock in 100 ms
 * steps.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.launcher.LauncherView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LauncherViewTest {

    @Test
    public void splashImagesFlyAlongTheirPathsAndAreRemovedAtTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.zyw_start_layout);
        LauncherView launcher = activity.findViewById(R.id.lv_launcher);
        // Runs the tasks queued during setup and layout before the animation starts, so the test
        // begins from a settled view.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowChoreographer.setPaused(true); // animation frames follow the clock

        launcher.startAnimations();
        assertEquals(4, launcher.getChildCount());
        // References are kept because the children leave the view at the end, and the indices are
        // read while all four are still present.
        View leftmost = launcher.getChildAt(3), rightmost = launcher.getChildAt(2);
        // 1000 ms is ten 100 ms steps, enough frames for both images to be off their starting
        // offsets.
        advance(1000);
        assertTrue(leftmost.getTranslationX() < 0);
        assertTrue(rightmost.getTranslationX() > 0);
        // Another 2000 ms brings the total to 3000 ms, by which time each animation has ended and
        // removed its child.
        advance(2000);
        assertEquals(0, launcher.getChildCount());
    }

    /** In frame steps: one long idleFor does not run the frames in between. */
    private static void advance(int millis) {
        for (int t = 0; t < millis; t += 100) {
            // Each call moves the clock 100 ms and runs what falls due, so a 1000 ms advance makes
            // ten calls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
