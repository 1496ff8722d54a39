/*
 * Shared helpers for the page 3 tests: waiting on a condition while the main looper runs, reading
 * and clicking views by id, finding a view by its text, and stopping or closing monitor screens
 * through their private timer and socket fields.
 */
package page3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.Socket;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Helpers for the page 3 screens. */
final class Page3 {
    private Page3() {
    }

    /** Runs the main looper until the condition holds (10 s at most); whether it held. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms, idling the main looper first so posted UI updates are applied. The
        // condition is checked before the deadline is, so it is always tried at least once.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView, which fails the calling test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Most tests leave a monitor screen open; its poll timer is stopped here. */
    static void stopTimer(Activity monitorScreen) {
        // Null when a test failed before the screen was built.
        if (monitorScreen != null) {
            ((Timer) ReflectionHelpers.getField(monitorScreen, "timer")).cancel();
        }
    }

    /** Closes a monitor screen: its socket is closed and its poll no longer writes the polled view. */
    static void leave(ActivityController<?> screen, TextView polled) throws InterruptedException {
        screen.pause().stop().destroy();
        // The screen's socket field must be closed once the screen is destroyed.
        assertTrue(((Socket) ReflectionHelpers.getField(screen.get(), "socket")).isClosed());
        // The view is cleared between two 200 ms waits, each followed by a looper idle. If the
        // poll still ran, its next write would leave the final text non-empty.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        polled.setText("");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", polled.getText().toString());
    }

    static View findByText(View root, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth-first and returns the first match, or null.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
