/*
 * Opens the main screen on page 3 and walks its menu list. For each row it checks the title from
 * menu_items and the presence of an icon, then checks that clicking the row starts the expected
 * screen, in row order.
 */
package page3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.AdvancedFunc.ScanActivity;
import com.dalvaBex.printer.views.AdvancedFunc.cloudPrint;
import com.dalvaBex.printer.views.AdvancedFunc.monitor;
import com.dalvaBex.printer.views.AdvancedFunc.queueMonitor;
import com.dalvaBex.printer.views.AdvancedFunc.queueMonitorSingle;
import com.dalvaBex.printer.views.MainInterface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page 3 of the main screen: each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuPageTest {

    @Test
    public void eachRowOpensItsScreen() {
        // The num extra of 3 selects the third page, which holds menu_list.
        Intent page3 = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("num", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, page3).setup().get();
        ListView menu = main.findViewById(R.id.menu_list);
        String[] titles = main.getResources().getStringArray(R.array.menu_items);
        Class<?>[] screens = {monitor.class, ScanActivity.class, queueMonitorSingle.class, queueMonitor.class,
                cloudPrint.class};
        // the company row is only for the flavor package the code names, not this one
        assertEquals(screens.length, menu.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each row is built through the adapter rather than taken from the laid-out list, so
            // every position is checked whether or not it is on screen.
            View row = menu.getAdapter().getView(i, null, menu);
            assertEquals(titles[i], Page3.text(row, R.id.menu_item_text));
            assertNotNull(((ImageView) row.findViewById(R.id.menu_item_icon)).getDrawable());
            // Each click's intent is consumed right after, so every row is checked against its own
            // start.
            menu.performItemClick(row, i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
