/*
 * Runs SmartLinkActivity against a ProvisioningDevice on loopback. The address, port and an
 * optional timeout for the run are passed as smartlink system properties, and the current Wi-Fi
 * SSID is faked through Robolectric's Wi-Fi shadows. connect creates the device once, types the
 * password and starts a run; the tests then watch the progress dialog, what the device received
 * and how many sends it heard. tearDown clears the properties so none leak into later tests.
 */
package page0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static page0.Page0.await;
import static page0.Page0.dialog;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.PrinterSetting.SmartLinkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.ProvisioningDevice;

/** The Wi-Fi setup screen (SmartLinkActivity) provisioning a stand-in device on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    private ProvisioningDevice device;
    private SmartLinkActivity screen;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The port is set later, in connect, once the device has its port.
        System.setProperty("smartlink.address", "127.0.0.1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Shop");
        // The screen fills its SSID field from this connection info.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        screen = Robolectric.buildActivity(SmartLinkActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("smartlink.address");
        System.clearProperty("smartlink.port");
        System.clearProperty("smartlink.timeout");
        // Every test calls connect, so device is never null here.
        device.close();
    }

    /** Starts a run to the device with the password typed (with spaces around it); returns the progress dialog. */
    private Dialog connect(String mac) throws Exception {
        // A second run in the same test reuses the device and its port.
        if (device == null) {
            device = new ProvisioningDevice(mac);
            System.setProperty("smartlink.port", String.valueOf(device.port()));
        }
        ((EditText) screen.findViewById(R.id.et_sl_password)).setText(" secret1 ");
        screen.findViewById(R.id.btn_sl_connect).performClick();
        Dialog progress = dialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    @Test
    public void theDeviceGetsTheCurrentWifiIsReportedAndTheRunCompletes() throws Exception {
        assertEquals("Shop", ((EditText) screen.findViewById(R.id.et_sl_ssid)).getText().toString());
        Dialog progress = connect("AC:CF:23:00:11:22");

        // The progress dialog closing marks the end of the run.
        assertTrue(await(() -> !progress.isShowing()));
        assertEquals("Shop", device.ssid());
        assertEquals("secret1", device.password());
        assertTrue(ShadowToast.showedToast("Device found: MAC AC:CF:23:00:11:22, IP 127.0.0.1"));
        assertTrue(ShadowToast.showedToast("Wi-Fi setup finished"));
    }

    @Test
    public void closingTheScreenStopsItsRunAndClosesItsDialog() throws Exception {
        ActivityController<SmartLinkActivity> controller = Robolectric.buildActivity(SmartLinkActivity.class).setup();
        screen = controller.get();
        // Without a MAC the device never answers, so the run keeps sending until it is stopped.
        Dialog progress = connect(null);
        int heard = device.heard();
        // Waits for at least one more send, so the run is known to be underway before the screen
        // is destroyed.
        assertTrue(await(() -> device.heard() > heard));
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // The first pause lets a send already in flight land. The count taken after it must then
        // stay flat for 300 ms.
        Thread.sleep(150);
        int stopped = device.heard();
        Thread.sleep(300);
        assertEquals("nothing is sent after the screen is gone", stopped, device.heard());
    }

    @Test
    public void aRunNoDeviceAnswersTimesOutAndACancelledRunStopsSending() throws Exception {
        // A short timeout, so the unanswered run gives up within await's wait.
        System.setProperty("smartlink.timeout", "300");
        Dialog first = connect(null);
        assertTrue(await(() -> !first.isShowing()));
        assertTrue(ShadowToast.showedToast("Wi-Fi setup timed out"));

        // Cleared so that the second run keeps going until it is cancelled.
        System.clearProperty("smartlink.timeout");
        ProgressDialog second = (ProgressDialog) connect(null);
        int heard = device.heard();
        assertTrue(await(() -> device.heard() > heard));
        // The negative button of the progress dialog cancels the run.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page0.idle();
        assertFalse(second.isShowing());
        Thread.sleep(150);
        int stopped = device.heard();
        Thread.sleep(300);
        assertEquals("nothing is sent after the cancel", stopped, device.heard());
    }
}
