package page0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static page0.Page0.await;
import static page0.Page0.click;
import static page0.Page0.connectButton;
import static page0.Page0.dialog;
import static page0.Page0.idle;
import static page0.Page0.open;
import static page0.Page0.pick;
import static page0.Page0.topBar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.MainInterface.MainActivity;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.PrinterSetting.SmartLinkActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import standin.NetworkPrinter;
import testsupport.PrinterHost;

/**
 * Page 0 of the main screen as a user drives it: picking the mode, a device or an address, connecting and
 * disconnecting over Bluetooth (Robolectric's adapter), USB (Robolectric's USB host) and the network (the stand-in
 * printer on 127.0.0.1), the saved printer settings and the reconnect on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PortSelectFraTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the network tests; tearDown closes it so its listening socket does not outlive
     * the test.
     */
    private NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        Page0.freshProcess();
        PrinterHost.bind();
    }

    @After
    public void tearDown() throws Exception {
        if (printer != null) printer.close();
    }

    /**
     * A first start defaults to Bluetooth mode, and the Wi-Fi settings button is visible only in
     * network mode. The hint shown on entering network mode writes KISPT false once not-remind is
     * ticked and accepted, and then stays away.
     */
    @Test
    public void modesSetTheTopBarAndButtonsAndTheWifiHintStopsOnceNotRemindIsTicked() {
        MainActivity host = open().get();
        View settings = host.findViewById(R.id.button_wifi_settings);
        assertEquals("Bluetooth: off", topBar());
        assertNotNull(((ImageView) host.findViewById(R.id.imageGlideLogo)).getDrawable());

        click(host, R.id.tab_usb);
        assertEquals("USB: off", topBar());
        assertEquals(View.GONE, settings.getVisibility());

        click(host, R.id.tab_net);
        assertEquals("Network: off", topBar());
        assertEquals(View.VISIBLE, settings.getVisibility());
        Dialog hint = dialog();
        // The hint pops up on entering network mode while KISPT is unset.
        assertTrue(hint.isShowing());
        ((CheckBox) hint.findViewById(R.id.checkBox1)).setChecked(true);
        hint.findViewById(R.id.accept).performClick();
        idle();
        assertFalse(hint.isShowing());
        // Accepting the hint also opens the Wi-Fi setup screen.
        assertEquals(SmartLinkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The default is true, so this fails if the key was never written.
        assertFalse(app.getSharedPreferences("info", Context.MODE_PRIVATE).getBoolean("KISPT", true));

        click(host, R.id.tab_bluetooth);
        assertEquals(View.GONE, settings.getVisibility());
        click(host, R.id.tab_net);
        // dialog() returns the newest dialog. With no new hint that is still the dismissed one, so
        // isShowing is false.
        assertFalse("no hint once not-remind was ticked", dialog().isShowing());

        // The settings button opens the same setup screen directly.
        click(host, R.id.button_wifi_settings);
        assertEquals(SmartLinkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the address into the network dialog and confirms it. */
    private void typeAddress(MainActivity host, String address) {
        // In network mode, the scan button opens the address dialog instead of a device list, and
        // afterwards it shows the typed address as its label.
        click(host, R.id.button_bluetooth_scan);
        Dialog netDialog = dialog();
        ((EditText) netDialog.findViewById(R.id.editText_addr)).setText(address);
        netDialog.findViewById(R.id.button_ok).performClick();
        idle();
        assertFalse(netDialog.isShowing());
    }

    @Test
    public void networkConnectRunsThePrinterServiceSavesTheSettingsAndTheNextStartReconnects() throws Exception {
        printer = NetworkPrinter.start();
        PortSelectFra.port = printer.getPort();
        ActivityController<MainActivity> page = open();
        MainActivity host = page.get();
        click(host, R.id.tab_net);
        // Dismisses the Wi-Fi hint that entering network mode shows, without ticking not-remind.
        dialog().findViewById(R.id.button_cancel).performClick();
        typeAddress(host, "127.0.0.1");
        assertEquals("127.0.0.1", text(host, R.id.button_bluetooth_scan));

        click(host, R.id.button_connect);
        // runStartedService creates and starts the service as Android would; a foreground
        // notification shows that it started.
        assertNotNull("PrinterService is started", shadowOf(Page0.runStartedService()).getLastForegroundNotification());
        // The connect completes after the click returns, so the test polls until the static flag
        // flips.
        assertTrue(await(() -> PortSelectFra.connected));
        assertTrue(printer.awaitOpenConnections(1, 2000));
        assertEquals("Network: on", topBar());
        assertEquals("Disconnect", connectButton());
        // The saved port is the connection kind, not the TCP port: 2 for network here, 0 for
        // Bluetooth and 1 for USB in the tests below.
        assertEquals(2, Page0.savedPrinter().getInt("port"));
        assertEquals("127.0.0.1", Page0.savedPrinter().getString("ip"));

        // Once connected, the same button disconnects.
        click(host, R.id.button_connect);
        assertTrue(await(() -> !PortSelectFra.connected));
        assertTrue(printer.awaitOpenConnections(0, 2000));
        assertEquals("Connect", connectButton());
        page.pause().stop().destroy();

        // Simulates a new process. The TCP port is set again because freshProcess put it back to
        // 9100.
        Page0.freshProcess();
        PortSelectFra.port = printer.getPort();
        MainActivity next = open().get();
        // The network tab is chosen from the saved settings.
        assertTrue(((RadioButton) next.findViewById(R.id.tab_net)).isChecked());
        // A service starts with no click, which is the automatic reconnect.
        assertNotNull(Page0.runStartedService());
        assertTrue(await(() -> PortSelectFra.connected));
        assertTrue(printer.awaitOpenConnections(1, 2000));
        assertEquals("Network: on", topBar());
    }

    @Test
    public void networkConnectBelowAndroid13ReachesThePage() throws Exception {
        printer = NetworkPrinter.start();
        PortSelectFra.port = printer.getPort();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 32, below Android 13 (API 33), only while the page is created. The finally
        // block restores the real value for the rest of this test and for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        MainActivity host;
        try {
            host = open().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        click(host, R.id.tab_net);
        dialog().findViewById(R.id.button_cancel).performClick();
        typeAddress(host, "127.0.0.1");
        click(host, R.id.button_connect);
        Page0.runStartedService();
        assertTrue(await(() -> PortSelectFra.connected));
        assertEquals("Network: on", topBar());
    }

    @Test
    public void networkMistakesAnEmptyAddressStartsNothingAndARefusedConnectShowsFailure() throws Exception {
        NetworkPrinter gone = NetworkPrinter.start();
        PortSelectFra.port = gone.getPort();
        gone.close();
        MainActivity host = open().get();
        click(host, R.id.tab_net);
        dialog().findViewById(R.id.button_cancel).performClick();

        // The dialog accepts an empty address, but the connect click then starts no service and
        // the button keeps its label.
        typeAddress(host, "");
        click(host, R.id.button_connect);
        assertNull("no service for an empty address", Page0.runStartedService());
        assertEquals("Connect", connectButton());

        typeAddress(host, "127.0.0.1");
        click(host, R.id.button_connect);
        Page0.runStartedService();
        // A refused connect shows up in the button label, so the test waits on the text rather
        // than on the flag.
        assertTrue(await(() -> "Connection failed".equals(connectButton())));
        assertFalse(PortSelectFra.connected);
        assertEquals("Network: off", topBar());
        // After a failed connect, nothing is on file for the next start.
        assertNull("nothing saved", Page0.savedPrinter());
    }

    private static String text(MainActivity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private static BluetoothSocket socket(BluetoothDevice device) throws Exception {
        // Robolectric hands back the socket it keeps for this device, so isConnected shows whether
        // the page's connection is open.
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private BluetoothDevice device(String mac, String name) {
        // The name set on the shadow is what the dialog lists above the MAC.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Bluetooth cycle with all the Bluetooth and location permissions granted. It covers the
     * bonded and discovered lists, the pick, connect and disconnect, the saved MAC and the
     * reconnect on the next start.
     */
    @Test
    public void bluetoothDialogListsBondedAndFoundDevicesAndThePickedOneConnects() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer58 = device("00:11:22:AA:BB:CC", "POS-58");
        shadowOf(adapter).setBondedDevices(Set.of(printer58));
        ActivityController<MainActivity> page = open();
        MainActivity host = page.get();

        click(host, R.id.button_connect);
        // After freshProcess no MAC is chosen, so the connect fails and the mode stays off.
        assertTrue("no device picked", await(() -> "Connection failed".equals(connectButton())));
        assertEquals("Bluetooth: off", topBar());

        click(host, R.id.button_bluetooth_scan);
        Dialog ble = dialog();
        ListView bonded = ble.findViewById(R.id.listView1);
        ListView found = ble.findViewById(R.id.listView2);
        assertEquals("POS-58\n00:11:22:AA:BB:CC", bonded.getAdapter().getItem(0));
        // A discovery result arrives as an ACTION_FOUND broadcast carrying the device, and it ends
        // up in the second list.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:DD:EE:FF", "BT-80")));
        idle();
        assertEquals("BT-80\n00:11:22:DD:EE:FF", found.getAdapter().getItem(0));
        // Picking a bonded device closes the dialog and puts its MAC on the scan button.
        pick(bonded, 0);
        assertFalse(ble.isShowing());
        assertEquals("00:11:22:AA:BB:CC", text(host, R.id.button_bluetooth_scan));

        click(host, R.id.button_connect);
        assertTrue(await(() -> PortSelectFra.connected));
        assertEquals("Bluetooth: on", topBar());
        assertTrue(socket(printer58).isConnected());
        assertEquals("Disconnect", connectButton());
        // 0 marks a Bluetooth printer in the saved settings.
        assertEquals(0, Page0.savedPrinter().getInt("port"));
        assertEquals("00:11:22:AA:BB:CC", Page0.savedPrinter().getString("mac"));

        click(host, R.id.button_connect);
        assertTrue(await(() -> !PortSelectFra.connected));
        assertEquals("Connect", connectButton());
        assertFalse(socket(printer58).isConnected());
        page.pause().stop().destroy();

        Page0.freshProcess();
        open();
        // No click is made: the saved MAC alone makes the next start reconnect, and it is back in
        // the static field.
        assertTrue("the next start reconnects", await(() -> PortSelectFra.connected));
        assertEquals("00:11:22:AA:BB:CC", PortSelectFra.macAddress);
    }

    @Test
    public void locationButtonExplainsAndAsksAndAnEmptyDiscoveryShowsThePlaceholder() {
        // Only the Bluetooth permissions are granted, so fine location is still missing when its
        // button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity host = open().get();
        click(host, R.id.button_bluetooth_scan);
        Dialog ble = dialog();
        // When discovery ends with nothing found, a placeholder text is the only entry of the
        // found list.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("No can be matched to use bluetooth", ((ListView) ble.findViewById(R.id.listView2)).getAdapter().getItem(0));

        ble.findViewById(R.id.button_location_permissions).performClick();
        idle();
        // The button reveals the LinearLayoutQ panel and explains the request in an alert before
        // asking.
        assertEquals(View.VISIBLE, ble.findViewById(R.id.LinearLayoutQ).getVisibility());
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location permission", shadowOf(why).getTitle().toString());
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the alert's positive button leads to the runtime request for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Builds a device with one printer-class interface holding a bulk IN endpoint (0x81, direction
     * bit set) and a bulk OUT endpoint (0x01) of 64 bytes each. The path becomes the device name
     * and product becomes the product name.
     */
    static UsbDevice usbPrinter(String path, String product) {
        UsbInterface port = new UsbInterface(0, 0, "port", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        port.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{port});
        return new UsbDevice.Builder(path, 0x0416, 0x5011, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** A printer unplugged right after the page read its path, before it read its name. */
    @Implements(UsbManager.class)
    public static class UnpluggedUsb extends ShadowUsbManager {
        /**
         * Returns the devices present at this moment but removes each of them first. The page gets
         * the path, while any later lookup of that device finds nothing. It walks a copy of the
         * values, so removing devices does not change the collection being iterated.
         */
        @Implementation
        protected HashMap<String, UsbDevice> getDeviceList() {
            HashMap<String, UsbDevice> list = super.getDeviceList();
            new ArrayList<>(list.values()).forEach(this::removeUsbDevice);
            return list;
        }
    }

    /**
     * With UnpluggedUsb in place, the printer's name cannot be read, yet the pick still stores the
     * path and uses it as the label.
     */
    @Test
    @Config(shadows = UnpluggedUsb.class)
    public void usbPathListedWithoutANameCanBePicked() {
        MainActivity host = open().get();
        click(host, R.id.tab_usb);
        // Attached after USB mode is chosen; true grants USB permission in the shadow.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/002", "POS-80"), true);
        click(host, R.id.button_bluetooth_scan);
        pick(dialog().findViewById(R.id.listView1), 0);
        assertEquals("/dev/bus/usb/001/002", PortSelectFra.usbPort);
        assertEquals("/dev/bus/usb/001/002", text(host, R.id.button_bluetooth_scan));
    }

    @Test
    public void usbDialogListsThePrintersAndThePickedOneConnects() throws Exception {
        // Attached, with permission, before the page opens.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/002", "POS-80"), true);
        ActivityController<MainActivity> page = open();
        MainActivity host = page.get();
        click(host, R.id.tab_usb);
        click(host, R.id.button_bluetooth_scan);
        Dialog usb = dialog();
        assertEquals("USB devices found: 1", ((TextView) usb.findViewById(R.id.text_view_bluetooth_list)).getText().toString());
        pick(usb.findViewById(R.id.listView1), 0);
        // The label shows the product name while usbPort keeps the path.
        assertEquals("POS-80", text(host, R.id.button_bluetooth_scan));
        assertEquals("/dev/bus/usb/001/002", PortSelectFra.usbPort);

        click(host, R.id.button_connect);
        assertTrue(await(() -> PortSelectFra.connected));
        assertEquals("USB: on", topBar());
        // 1 marks a USB printer.
        assertEquals(1, Page0.savedPrinter().getInt("port"));
        assertEquals("/dev/bus/usb/001/002", Page0.savedPrinter().getString("usbDev"));

        click(host, R.id.button_connect);
        assertTrue(await(() -> !PortSelectFra.connected));
        assertEquals("Connect", connectButton());
        page.pause().stop().destroy();

        Page0.freshProcess();
        MainActivity next = open().get();
        // Checked right after opening: the USB mode comes back from the saved settings, and the
        // top bar reads off.
        assertTrue("the next start shows the USB mode", ((RadioButton) next.findViewById(R.id.tab_usb)).isChecked());
        assertEquals("USB: off", topBar());
    }
}
