/*
 * Checks the built app end to end under Robolectric. PrinterConfig must survive a round trip
 * through its JSON text, and a layout with the app's custom views must inflate through ids at
 * fixed values. The plain Application in the config keeps the app's own start-up work out of these
 * tests.
 */
package build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build end to end: R from aapt with the pinned ids, a layout of the app's own views, and first-commit code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PipelineTest {

    @Test
    public void savedPrinterSettingsRoundTripThroughJson() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.printerInfo.setIp("127.0.0.1");
        config.printerInfo.setPort(2);
        config.printerInfo.setPrinterKey("k");
        config.paperDisplayWidth = 48;
        config.paperDisplayHeight = 100;
        config.paperActualWidth = 58;

        // toString writes the JSON text that the String constructor reads back.
        PrinterConfig back = new PrinterConfig(config.toString());

        assertEquals("127.0.0.1", new org.json.JSONObject(back.printerInfo.toString()).getString("ip"));
        assertEquals(58, back.paperActualWidth);
        assertEquals(0, back.cutOption);
        // A config built in code writes cutOption 0 and reads back 0. JSON with no cutOption key
        // gives 1, so the default for a missing key differs from the field's start value.
        assertEquals("a saved config without cutOption cuts", 1, new PrinterConfig("{}").cutOption);
    }

    @Test
    public void layoutWithTheAppViewsInflatesThroughPinnedIds() {
        Application app = RuntimeEnvironment.getApplication();
        // Inflated under the app theme rather than the bare Application context.
        View root = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme))
                .inflate(R.layout.activity_dip_set, null);

        assertEquals(0x7f0a0399, R.id.topBar);
        // 2131362713 is 0x7f0a0399 in decimal, the value just asserted for R.id.topBar, so a raw
        // id lookup still finds the TopBar.
        assertTrue(root.findViewById(2131362713) instanceof TopBar);
        assertTrue(root.findViewById(R.id.btn_send) instanceof ButtonBgUi);
        assertEquals("Cancel", app.getString(0x7f11000b));
    }
}
