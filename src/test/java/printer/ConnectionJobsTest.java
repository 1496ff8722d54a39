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
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import B2.b_2;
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
import org.robolectric.shadows.ShadowUsbManager;

/** The app's printer connection, MyApplication.binder, connecting, sending and disconnecting over each port. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    private static final List<String> SUCCESS = List.of("success");
    private static final List<String> FAILURE = List.of("failure");

    /** A provider's arrays, with an empty one that is skipped; SENT is what must arrive. */
    private static final List<byte[]> DATA = Arrays.asList(new byte[]{0x1B, 0x40}, new byte[0], "Hello\n".getBytes(),
            new byte[]{0x1D, 0x56, 0x00});
    private static final byte[] SENT = {0x1B, 0x40, 'H', 'e', 'l', 'l', 'o', '\n', 0x1D, 0x56, 0x00};

    private NetworkPrinter printer;

    @After
    public void tearDown() throws Exception {
        if (printer != null) printer.close();
    }

    @Test
    public void tcpPrinterGetsTheProvidersArraysInOrder() throws Exception {
        printer = NetworkPrinter.start();
        b_2 binder = PrinterHost.bind();

        assertEquals(SUCCESS, run(cb -> binder.connectNet("127.0.0.1", printer.getPort(), cb)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(cb, () -> DATA)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(new byte[]{0x0A}, cb)));

        byte[] expected = Arrays.copyOf(SENT, SENT.length + 1);
        expected[SENT.length] = 0x0A;
        assertArrayEquals(expected, printer.awaitBytes(expected.length, 2000));
        assertEquals(SUCCESS, run(binder::disconnect));
        assertTrue("the printer sees the connection closed", printer.awaitOpenConnections(0, 2000));
        assertArrayEquals(expected, printer.received());
    }

    @Test
    public void tcpWithNothingListeningFailsOnceOnTheMainThread() throws Exception {
        NetworkPrinter gone = NetworkPrinter.start();
        int port = gone.getPort();
        gone.close();
        b_2 binder = PrinterHost.bind();

        assertEquals(FAILURE, run(cb -> binder.connectNet("127.0.0.1", port, cb)));
        assertEquals("nothing to send to", FAILURE, run(cb -> binder.sendData(new byte[]{1}, cb)));
        assertEquals("nothing to disconnect", FAILURE, run(binder::disconnect));
    }

    @Test
    public void classicBluetoothPrinterGetsTheArraysOnItsSocket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        b_2 binder = PrinterHost.bind();

        assertEquals(SUCCESS, run(cb -> binder.connectBluetooth(null, "00:11:22:AA:BB:CC", cb)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(cb, () -> DATA)));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        byte[] got = new byte[SENT.length];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(got);
        assertArrayEquals(SENT, got);
        assertEquals(SUCCESS, run(binder::disconnect));
        assertFalse(socket.isConnected());
    }

    /** Keeps the connection the app opens, so that the test can read what was sent on it. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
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
        shadowOf(usb).addOrUpdateUsbDevice(PrinterManagerTest.usbDevice("/dev/bus/usb/001/002", 0x0416, 7, "POS-80"), true);
        b_2 binder = PrinterHost.bind();

        assertEquals(SUCCESS, run(cb -> binder.connectUsb(null, "/dev/bus/usb/001/002", cb)));
        assertEquals(SUCCESS, run(cb -> binder.sendData(cb, () -> DATA)));
        byte[] got = new byte[SENT.length];
        new DataInputStream(shadowOf(RecordingUsbManager.opened).getOutgoingDataStream()).readFully(got);
        assertArrayEquals(SENT, got);
        assertEquals(SUCCESS, run(binder::disconnect));
    }
}
