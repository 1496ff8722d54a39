/*
 * Launches the app end to end under Robolectric and prints what it shows instead of asserting
 * anything. start() binds the printer service, lets the splash run until it starts the next
 * screen, builds MainActivity from that intent, then steps the pager through every page and prints
 * each page's visible text, which texts() gathers from the view tree.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.CustomViewPager;
import com.dalvaBex.printer.views.MainInterface.MainActivity;
import com.dalvaBex.printer.views.MainInterface.startActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testsupport.PrinterHost;

/**
 * The start (README): Robolectric is the host. Binds the printer service as Android would, starts the launcher
 * (the splash), lets it reach MainActivity and prints what each of its four pages shows.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Binding comes first so the app already holds a printer binder when its screens are
        // created.
        PrinterHost.bind();
        Robolectric.buildActivity(startActivity.class).setup();
        // Advances the main looper's clock by 4.1 s so the splash's delayed start of the next
        // screen has fired before the started activity is read.
        ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("The splash opened " + next.getComponent().getShortClassName());

        // Building MainActivity from the captured intent carries over any extras the splash put on
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        CustomViewPager pager = main.findViewById(R.id.vp);
        System.out.println("Tabs:" + texts(main.findViewById(R.id.tml)));
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            // Idling after the page change lets the pager create the page fragment's view before
            // it is read.
            ShadowLooper.idleMainLooper();
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            System.out.println("Page " + i + " (" + page.getClass().getSimpleName() + "):" + texts(page.getView()));
        }
    }

    /**
     * Walks the tree depth first and appends each non-empty TextView as " [text]"; a null or not
     * VISIBLE view drops its whole subtree. Example: a visible layout holding TextViews "A", ""
     * and a GONE "B" gives " [A]".
     */
    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
