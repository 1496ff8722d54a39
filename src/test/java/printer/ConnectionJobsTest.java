/*
 * Exercises the PrinterBinder returned by PrinterHost.bind over TCP, classic Bluetooth, BLE and
 * USB. Each test connects, sends and disconnects through PrinterHost.run and compares every
 * outcome list with SUCCESS or FAILURE. The bytes that reach the far end are read back from
 * several places: the local NetworkPrinter, the sink of the shadow Bluetooth socket, a GATT shadow
 * that records writes, or the USB connection a shadow manager keeps. Most tests send the DATA
 * provider list and expect SENT, its concatenation with the empty array adding nothing.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.PrinterHost.run;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.posprinter.service.PrinterBinder;
import standin.NetworkPrinter;
import testsupport.PrinterHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbManager;

/** The app's printer connection, MyApplication.binder, connecting, sending and disconnecting over each port. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    /**
     * A single-entry list, so a second outcome reported for the same call would fail the
     * comparison just as a wrong one would.
     */
    private static final List<String> SUCCESS = List.of("success");
    private static final List<String> FAILURE = List.of("failure");

    /** A provider's arrays, with an empty one that is skipped; SENT is what must arrive. */
    private static final List<byte[]> DATA = Arrays.asList(new byte[]{0x1B, 0x40}, new byte[0], "Hello\n".getBytes(),
            new byte[]{0x1D, 0x56, 0x00});
    /**
     * DATA joined in order: 2 + 0 + 6 + 3 = 11 bytes.
     */
    private static final byte[] SENT = {0x1B, 0x40, 'H', 'e', 'l', 'l', 'o', '\n', 0x1D, 0x56, 0x00};

    /**
     * Set only by tests that keep a printer running, so tearDown closes it when it is present. The
     * refused-port test closes its own printer itself.
     */
    private NetworkPrinter printer;

    @After
    public void tearDown() throws Exception {
        if (printer != null) printer.close();
    }

    @Test
    public void tcpPrinterGetsTheProvidersArraysInOrder() throws Exception {
        printer = NetworkPrinter.start();
        PrinterBinder binder = PrinterHost.bind();

        // Connect, provider send and raw send run one after another, and each must report success.
        assertEquals(SUCCESS, run(cb -> binder.connectNet("127.0.0.1", printer.getPort(), cb)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(cb, () -> DATA)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(new byte[]{0x0A}, cb)));

        // The expected bytes are SENT followed by the single 0x0A from the raw send, 12 bytes in
        // all. This checks that the two sends arrive in call order.
        byte[] expected = Arrays.copyOf(SENT, SENT.length + 1);
        expected[SENT.length] = 0x0A;
        assertArrayEquals(expected, printer.awaitBytes(expected.length, 2000));
        assertEquals(SUCCESS, run(binder::disconnect));
        // Disconnect must close the socket, so the printer sees zero open connections within 2 s.
        assertTrue("the printer sees the connection closed", printer.awaitOpenConnections(0, 2000));
        // Reading again after the disconnect shows that nothing beyond the 12 bytes was written.
        assertArrayEquals(expected, printer.received());
    }

    @Test
    public void tcpWithNothingListeningFailsOnceOnTheMainThread() throws Exception {
        // The port comes from a printer that is closed at once, so a connect to it finds nothing
        // listening.
        NetworkPrinter gone = NetworkPrinter.start();
        int port = gone.getPort();
        gone.close();
        PrinterBinder binder = PrinterHost.bind();

        assertEquals(FAILURE, run(cb -> binder.connectNet("127.0.0.1", port, cb)));
        // With no open connection, send and disconnect must also report failure rather than
        // success.
        assertEquals("nothing to send to", FAILURE, run(cb -> binder.sendData(new byte[]{1}, cb)));
        assertEquals("nothing to disconnect", FAILURE, run(binder::disconnect));
    }

    @Test
    public void classicBluetoothPrinterGetsTheArraysOnItsSocket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the Bluetooth permissions and fine location are granted before binding.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device is registered as bonded, and connectBluetooth is given only its address, with
        // null as its first argument.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        PrinterBinder binder = PrinterHost.bind();

        assertEquals(SUCCESS, run(cb -> binder.connectBluetooth(null, "00:11:22:AA:BB:CC", cb)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(cb, () -> DATA)));
        // The test reads from the socket this call yields for the device and UUID, and expects it
        // to carry what the app wrote.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        byte[] got = new byte[SENT.length];
        // readFully blocks until all 11 bytes have arrived, so the comparison sees the whole send.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(got);
        assertArrayEquals(SENT, got);
        assertEquals(SUCCESS, run(binder::disconnect));
        // Disconnect must leave the socket closed.
        assertFalse(socket.isConnected());
    }

    /** A BLE printer's GATT: MTU 43 at most, longer packets cut, one write at a time, acknowledged 20 ms later. */
    @Implements(BluetoothGatt.class)
    public static class BleGatt extends ShadowBluetoothGatt {
        /**
         * Collects every accepted write, each cut to the payload room of the current MTU, for the
         * test to compare.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        @RealObject BluetoothGatt gatt;
        /**
         * 23 is the default ATT MTU and holds until the app asks for more. It leaves 20 bytes of
         * payload per write.
         */
        private int mtu = 23;
        /**
         * Volatile because the delayed executor clears it from another thread while the app's
         * thread tests it.
         */
        private volatile boolean busy;

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            // Grants at most 43. A request for 512 gives 43, which leaves 40 bytes of payload per
            // write.
            this.mtu = Math.min(mtu, 43);
            // The granted value is reported at once through the app's GATT callback.
            getGattCallback().onMtuChanged(gatt, this.mtu, BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // A write issued before the previous one is acknowledged is refused. The app therefore
            // has to wait for onCharacteristicWrite between chunks.
            if (busy) return false;
            busy = true;
            // Bytes past mtu - 3 are dropped. At MTU 43, a 100-byte value in a single write would
            // lose 60 bytes, so a full match in the test shows the app cut its data into fitting
            // chunks.
            received.write(characteristic.getValue(), 0, Math.min(characteristic.getValue().length, mtu - 3));
            // The acknowledgement comes 20 ms later on the executor's thread. busy is cleared
            // before the callback, so a write the app makes from inside the callback is accepted.
            CompletableFuture.delayedExecutor(20, TimeUnit.MILLISECONDS).execute(() -> {
                busy = false;
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }
    }

    @Test
    @Config(shadows = BleGatt.class)
    public void blePrinterOfTheListGetsAcknowledgedChunksThatFitItsMtuAndIsReleased() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:DD");
        // The device type is set to LE, so the connect in this test goes over GATT.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The service and the write-without-response characteristic carry the UUIDs the app is
        // expected to look up after discovery.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        PrinterBinder binder = PrinterHost.bind();

        // The PrinterInfo is keyed "ble", and fetchData and disconnect later address the
        // connection by that key.
        assertEquals(SUCCESS, run(cb -> binder.connect(new PrinterManager.PrinterInfo("ble", PrinterManager.PortType.Bluetooth,
                "00:11:22:AA:BB:DD", PrinterManager.PrinterType.RECEIPT_PRINTER), cb)));
        // The GATT client exists once connect has run. Its service is made discoverable before the
        // connection change is simulated, so a discovery after connecting can find it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // If the app asks for 43 or more, these 100 bytes take 40 + 40 + 20 over three
        // acknowledged writes. At the default 23 they take five writes of 20.
        byte[] data = new byte[100];
        Arrays.fill(data, (byte) 'x');
        data[99] = '\n';
        assertEquals(SUCCESS, run(cb -> binder.fetchData("ble", cb, () -> List.of(data))));
        assertArrayEquals(data, ((BleGatt) Shadow.extract(gatt)).received.toByteArray());
        assertEquals(SUCCESS, run(cb -> binder.disconnect("ble", cb)));
        // Disconnect must close the GATT client, not just drop the link.
        assertTrue("the GATT client is released", shadowOf(gatt).isClosed());
    }

    /** Keeps the connection the app opens, so that the test can read what was sent on it. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static so the test can read it without extracting the shadow. Each openDevice call
         * overwrites it, so it holds the last connection opened.
         */
        static UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return opened = super.openDevice(device);
        }
    }

    @Test
    @Config(shadows = RecordingUsbManager.class)
    public void usbPrinterGetsTheArraysOnItsBulkOutEndpoint() throws Exception {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // usbDevice builds a printer-class device with bulk endpoints, and the true argument adds
        // it with permission granted.
        shadowOf(usb).addOrUpdateUsbDevice(
                PrinterManagerTest.usbDevice("/dev/bus/usb/001/002", 0x0416, UsbConstants.USB_CLASS_PRINTER, "POS-80"), true);
        PrinterBinder binder = PrinterHost.bind();

        // The device is addressed by its path, with null as the first argument.
        assertEquals(SUCCESS, run(cb -> binder.connectUsb(null, "/dev/bus/usb/001/002", cb)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(cb, () -> DATA)));
        byte[] got = new byte[SENT.length];
        // The shadow connection records bulk transfers on its outgoing stream. readFully waits for
        // all 11 bytes.
        new DataInputStream(shadowOf(RecordingUsbManager.opened).getOutgoingDataStream()).readFully(got);
        assertArrayEquals(SENT, got);
        assertEquals(SUCCESS, run(binder::disconnect));
    }
}
