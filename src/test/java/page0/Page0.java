package page0;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import app.util.FileUtils;
import com.dalvaBex.printer.views.MainInterface.MainActivity;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.ThermalPrint.PrinterService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Page 0 (PortSelectFra) on the main screen, and what a test does on it. */
final class Page0 {
    private Page0() {
    }

    /** A fresh process: the page's static fields at their first values. */
    static void freshProcess() throws Exception {
        PortSelectFra.connected = false;
        PortSelectFra.macAddress = "";
        PortSelectFra.usbPort = "";
        PortSelectFra.usbName = "";
        PortSelectFra.port = 9100;
        java.lang.reflect.Field prefs = PortSelectFra.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ShadowBluetoothDevice.reset(); // Robolectric keeps one Bluetooth socket, closed by the last disconnect
    }

    static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return page;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (5 s at most); returns whether it does. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
        return condition.getAsBoolean();
    }

    static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the list entry at position. */
    static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String topBar() {
        return PortSelectFra.topBar.getRightButton().getText().toString();
    }

    static String connectButton() {
        return PortSelectFra.connectButton.getText().toString();
    }

    /** Runs the PrinterService that the page started, as Android would. */
    static PrinterService runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return null;
            }
        } while (!PrinterService.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(PrinterService.class, intent).create().startCommand(0, 1).get();
    }

    /** The printer settings saved for the next start (the external files copy), or null. */
    static JSONObject savedPrinter() throws Exception {
        String text = FileUtils.readExternalFile(RuntimeEnvironment.getApplication(), "/thermalSettings", "thermalSettings");
        return text == null ? null : new JSONObject(text).getJSONObject("printerInfo");
    }
}
