/*
 * Checks PrinterManager against a local NetworkPrinter. setUp opens a manager on its Ethernet
 * port, and tearDown closes both and restores the static polling flag and printer type that tests
 * change. The status test sets the printer's answer bytes and repeats queryStatus until the
 * decoded flags match, first for receipt answers and then for label answers. The poll test counts
 * received bytes to show that no query keeps running after close. The USB test filters the shadow
 * UsbManager's devices by name and product.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.List;

import printer.PrinterManager.PortType;
import printer.PrinterManager.PrinterType;
import printer.PrinterManager.ResultCode;
import standin.NetworkPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PrinterManager's own jobs: the status decoding, the status poll and the USB printer lists. */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    private NetworkPrinter printer;
    private PrinterManager manager;
    /**
     * Captured when the test instance is built, before any test changes the flag, so tearDown
     * restores the earlier value.
     */
    private final boolean polling = PrinterManager.printerPollingEnabled;

    @Before
    public void setUp() throws Exception {
        printer = NetworkPrinter.start();
        manager = new PrinterManager(PortType.Ethernet, "127.0.0.1", printer.getPort());
    }

    @After
    public void tearDown() throws Exception {
        manager.close();
        printer.close();
        PrinterManager.printerPollingEnabled = polling;
        // printerType is static, so it is reset to keep the label setting from leaking into later
        // tests.
        PrinterManager.printerType = PrinterType.RECEIPT_PRINTER;
    }

    /** A USB device with one interface of the class given (subclass 1) and bulk IN and OUT endpoints. */
    static UsbDevice usbDevice(String path, int vendorId, int interfaceClass, String product) {
        // Interface 0 with the given class, subclass 1 and protocol 2.
        UsbInterface port = new UsbInterface(0, 0, "port", interfaceClass, 1, 2);
        // 0x81 has the direction bit set, making it the bulk IN endpoint, and 0x01 is bulk OUT.
        // Both have a 64-byte maximum packet.
        port.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{port});
        // The product id and the remaining numbers are the same for every device. Callers vary the
        // path, vendor id, interface class and product name.
        return new UsbDevice.Builder(path, vendorId, 0x5011, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** The status flags that are set, by name. */
    private static String flags(PrinterManager.PrinterStatus status) {
        // Each set flag adds a leading space plus its name, and the result is trimmed. No flags
        // gives "", and the order is fixed, offline first, which the expected strings follow.
        return ((status.offline ? " offline" : "") + (status.error ? " error" : "") + (status.coverOpen ? " coverOpen" : "")
                + (status.cutterError ? " cutterError" : "") + (status.receiptPaperEmpty ? " paperEmpty" : "")
                + (status.receiptPaperNearEmpty ? " paperNearEmpty" : "") + (status.cashdrawerOpen ? " drawerOpen" : "")).trim();
    }

    /**
     * Queries until the status reads as expected (2 s at most): a TCP read takes only what has already arrived,
     * so each query reads the answer to an earlier one.
     */
    private void assertStatus(String expected) throws InterruptedException {
        // Roughly 400 rounds of query plus 5 ms sleep fit in the 2 s. The final assert reports the
        // last decoded flags if they never matched.
        long end = System.currentTimeMillis() + 2000;
        do {
            manager.queryStatus();
            Thread.sleep(5);
        } while (!expected.equals(flags(manager.status)) && System.currentTimeMillis() < end);
        assertEquals(expected, flags(manager.status));
    }

    @Test
    public void queryStatusDecodesTheReceiptAndLabelPrintersAnswers() throws Exception {
        // Polling is turned off before open, so status changes only through the queries made here.
        PrinterManager.printerPollingEnabled = false;
        assertEquals(ResultCode.OpenPortSuccess, manager.open().getCode());
        assertStatus("");
        // setStatus sets the byte for one numbered answer. Each answer keeps its value until it is
        // set again, so the drawerOpen from answer 1's 0x12 still shows after answer 2 is changed.
        printer.setStatus(1, 0x1E);
        assertStatus("offline error");
        printer.setStatus(1, 0x12);
        assertStatus("drawerOpen");
        printer.setStatus(2, 0x16);
        assertStatus("error coverOpen drawerOpen");
        // Answers 1 and 2 are moved together so that the next expected set is "error" plus only
        // what answer 3 adds. Answer 3 is put back the same way before answer 4 is tested.
        printer.setStatus(1, 0x16);
        printer.setStatus(2, 0x12);
        printer.setStatus(3, 0x1A);
        assertStatus("error cutterError");
        printer.setStatus(3, 0x12);
        printer.setStatus(4, 0x72);
        assertStatus("error paperEmpty");
        printer.setStatus(4, 0x1E);
        assertStatus("error paperNearEmpty");

        PrinterManager.printerType = PrinterType.LABEL_PRINTER;
        // Clearing status stops the receipt flags left over from above from passing the first
        // label check.
        manager.status = new PrinterManager.PrinterStatus();
        assertStatus("");
        // setLabelStatus sets the single label answer byte. 0x01 and 0x04 each give error together
        // with one other flag.
        printer.setLabelStatus(0x01);
        assertStatus("error coverOpen");
        printer.setLabelStatus(0x04);
        assertStatus("error paperEmpty");
        byte[] received = printer.received();
        // The last three bytes received must be the label query, showing that queries in label
        // mode send it.
        assertArrayEquals("the label query", new byte[]{0x1B, 0x21, 0x3F},
                java.util.Arrays.copyOfRange(received, received.length - 3, received.length));
    }

    @Test
    public void reopenLeavesOneStatusPollWhichCloseStops() throws Exception {
        // Two opens with polling on must still leave a single poll. The 600 ms after close lets a
        // query already in flight arrive before the count is taken.
        PrinterManager.printerPollingEnabled = true;
        manager.open();
        manager.open();
        manager.close();
        Thread.sleep(600);
        int before = printer.received().length;

        // After reopening with polling off, any byte that arrives during the 700 ms must come from
        // a poll that outlived close.
        PrinterManager.printerPollingEnabled = false;
        manager.open();
        Thread.sleep(700);
        assertEquals("no status query after close, with polling off", before, printer.received().length);
    }

    @Test
    public void usbListsNameTheAttachedPrintersOnly() {
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usb = app.getSystemService(UsbManager.class);
        // With no devices attached, both lists are null, not empty.
        assertNull(PrinterManager.listUsbDeviceNames(app));
        assertNull(PrinterManager.listUsbProductNames(app));

        // Devices are added without permission. Two have the printer class, but only the first is
        // listed: the second differs from it in vendor id and product name, and the mass-storage
        // device is left out as well.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x0416, UsbConstants.USB_CLASS_PRINTER, "POS-80"), false);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1234, UsbConstants.USB_CLASS_PRINTER, "other maker"), false);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 0x04B8, UsbConstants.USB_CLASS_MASS_STORAGE, "a disk"), false);

        assertEquals(List.of("/dev/bus/usb/001/002"), PrinterManager.listUsbDeviceNames(app));
        assertEquals(List.of("POS-80"), PrinterManager.listUsbProductNames(app));
    }
}
