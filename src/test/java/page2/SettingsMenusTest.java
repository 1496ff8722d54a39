/*
 * Drives two settings menus under Robolectric and checks that clicking each list row, in order,
 * starts the expected activity. The shared helper assertRowsOpen first pins the row count to the
 * number of expected screens. It then clicks rows from the top and reads the started intent after
 * each click, so the expected classes must be listed in row order. The page-2 test also checks one
 * row's label against the string array behind it.
 */
package page2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.MainInterface.MainActivity;
import com.dalvaBex.printer.views.PrinterSetting.PrintSetSelect;
import com.dalvaBex.printer.views.PrinterSetting.SmartLinkActivity;
import com.dalvaBex.printer.views.PrinterSetting.WifiSet;
import com.dalvaBex.printer.views.PrinterSetting.alarmset;
import com.dalvaBex.printer.views.PrinterSetting.drawerLayoutActivity;
import com.dalvaBex.printer.views.PrinterSetting.queueEditSet;
import com.dalvaBex.printer.views.PrinterSetting.queueFunction;
import com.dalvaBex.printer.views.PrinterSetting.webConfigure;
import com.dalvaBex.printer.views.PrinterSetting.UdpSet.UdpSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page 2's menu and the Wi-Fi menu: each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenusTest {

    private static void assertRowsOpen(Activity activity, ListView list, Class<?>... screens) {
        // Comparing counts first makes an extra or missing row fail here, instead of going
        // unchecked by the click loop below.
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            // The row view is passed as null, so the item listener must not depend on it.
            // getNextStartedActivity below consumes each intent, so every click is checked against
            // its own start.
            list.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void printerSettingsPageOpensTheSettingsScreens() {
        // The extra num of 2 opens the main screen on its second page, which holds
        // lv_printer_settings.
        Intent page2 = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("num", 2);
        MainActivity host = Robolectric.buildActivity(MainActivity.class, page2).setup().get();
        // Idling the main looper runs work the page posted during setup before the list is read.
        shadowOf(host.getMainLooper()).idle();
        ListView list = host.findViewById(R.id.lv_printer_settings);
        // Row 1 is built through the adapter, and its tv_print_setname text must equal entry 1 of
        // printer_settings_menu.
        assertEquals(host.getResources().getStringArray(R.array.printer_settings_menu)[1],
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_print_setname)).getText().toString());
        assertRowsOpen(host, list, PrintSetSelect.class, WifiSet.class, alarmset.class, queueEditSet.class,
                queueFunction.class, webConfigure.class);
    }

    @Test
    public void wifiMenuOpensSetupWebPageAndNetworkSettings() {
        WifiSet wifiSet = Robolectric.buildActivity(WifiSet.class).setup().get();
        assertRowsOpen(wifiSet, wifiSet.findViewById(R.id.lv_wifi_set), SmartLinkActivity.class, drawerLayoutActivity.class,
                UdpSetActivity.class);
    }
}
