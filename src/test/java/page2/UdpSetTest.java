package page2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.PrinterSetting.UdpSet.UdpSetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.NetworkPrinter;
import standin.UdpConfigPrinter;
import testsupport.PrinterHost;

/** The UDP search and set screen against a stand-in printer on 127.0.0.1:1460. */
@RunWith(RobolectricTestRunner.class)
public class UdpSetTest {
    /**
     * The printer's own addresses. When an edit is rejected they come back unchanged in the SAVE
     * packet at offsets 18, 22 and 26.
     */
    private static final byte[] IP = {127, 0, 0, 1}, MASK = {(byte) 255, (byte) 255, (byte) 255, 0},
            GATEWAY = {127, 0, 0, (byte) 254};
    private UdpConfigPrinter printer;
    private ActivityController<UdpSetActivity> controller;
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        // Set before the screen opens so its search sends to the local printer; closeScreen clears
        // it so it does not carry into other tests.
        System.setProperty("printer.udp.broadcast", "127.0.0.1");
        printer = new UdpConfigPrinter(IP, MASK, GATEWAY);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0; // 192.168.1.1
        dhcp.netmask = 0x0000FFFF; // 255.255.0.0
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        open();
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(UdpSetActivity.class).setup();
        list = controller.get().findViewById(R.id.list);
        // Waits up to 200 × 50 ms, about 10 s, for a search result. Idling the main looper each
        // round lets a result posted from another thread reach the adapter. If none arrives the
        // loop just ends and later assertions fail.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(controller.get().getMainLooper()).idle();
        }
    }

    @After
    public void closeScreen() {
        // The screen is taken through pause, stop and destroy so its own cleanup runs before the
        // printer is closed.
        controller.pause().stop().destroy();
        printer.close();
        System.clearProperty("printer.udp.broadcast");
    }

    private View row() {
        // A RecyclerView creates no child views until it is measured and laid out, so a 1080×1920
        // pass is forced before taking child 0, the first listed printer.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private byte[] save(int n) throws InterruptedException {
        // Polls up to 100 × 50 ms, about 5 s, for the printer to have recorded n SAVE packets. n
        // is 1-based, and if fewer have arrived, get throws and the test fails.
        for (int i = 0; i < 100 && printer.saves.size() < n; i++) {
            Thread.sleep(50);
        }
        return printer.saves.get(n - 1);
    }

    private byte[] editIp(String ip, int n) throws InterruptedException {
        // Opens the first row's edit dialog. The first EditText found in it receives the address
        // and the positive button sends it, so n must be the total number of saves expected once
        // this one lands.
        row().findViewById(R.id.editButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(ip);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return save(n);
    }

    /**
     * Depth-first search for the first EditText under a view; returns null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Four bytes starting at from, the width of one address field in the packet.
     */
    private static byte[] at(byte[] packet, int from) {
        return Arrays.copyOfRange(packet, from, from + 4);
    }

    @Test
    public void searchListsThePrinterAndEditSendsItsNewAddress() throws Exception {
        // finds counts the FIND requests the printer received, so the search must have reached it
        // at least once.
        assertTrue(printer.finds > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("127.0.0.1", ((TextView) row().findViewById(R.id.titleTextView)).getText().toString());

        byte[] save = editIp("192.168.1.50", 1);
        assertEquals("ZY0001SAVE", new String(save, 0, 10));
        assertArrayEquals(Arrays.copyOfRange(printer.record(), 11, 17), Arrays.copyOfRange(save, 10, 16));
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 50}, at(save, 18));
        assertArrayEquals(new byte[]{(byte) 255, (byte) 255, 0, 0}, at(save, 22));
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 1}, at(save, 26));
        assertArrayEquals(new byte[]{(byte) 0x8C, 0x23, 0x00}, Arrays.copyOfRange(save, 30, 33));

        // A mistyped address (three parts) rewrites no address: the printer's own ones go back.
        save = editIp("192.168.1", 2);
        assertArrayEquals(IP, at(save, 18));
        assertArrayEquals(MASK, at(save, 22));
        assertArrayEquals(GATEWAY, at(save, 26));
    }

    @Test
    public void leavingTheScreenEndsItsTimerThreads() throws Exception {
        // java.util.Timer names its threads Timer-N. Destroying the screen is expected to end
        // exactly two of them, waited for up to 5 s.
        long timers = timerThreads();
        controller.pause().stop().destroy();
        for (int i = 0; i < 100 && timerThreads() > timers - 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(timers - 2, timerThreads());
        // Reopens the screen so closeScreen has a live controller to destroy.
        open();
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void aSearchWhoseFindCannotBeSentFreesThePortForTheNextScreen() throws Exception {
        controller.pause().stop().destroy();
        System.setProperty("printer.udp.broadcast", "["); // no address: the FIND fails after the bind
        // This screen binds its socket and then fails to send. The screen opened afterwards must
        // still find the printer, which shows the failed search let the port go.
        controller = Robolectric.buildActivity(UdpSetActivity.class).setup();
        // Gives the failing search time to run before the screen is closed.
        Thread.sleep(1000);
        controller.pause().stop().destroy();
        System.setProperty("printer.udp.broadcast", "127.0.0.1");
        open();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void runOpensAndClosesAConnectionToTheRowsPrinter() throws Exception {
        PrinterHost.bind();
        try (NetworkPrinter tcp = NetworkPrinter.start(9100)) {
            // The run button is expected to open a TCP connection to the row's address on port
            // 9100 and close it again without sending a byte.
            row().findViewById(R.id.runButton).performClick();
            assertTrue(tcp.awaitOpenConnections(1, 5000));
            assertTrue(tcp.awaitOpenConnections(0, 5000));
            assertEquals(0, tcp.received().length);
        }
    }

    @Test
    public void restoreDefaultsTwiceSendsTheSamePacketTwice() throws Exception {
        // The delete button sends a restore-defaults SAVE. In it, byte 32 is 1 and the printer's
        // current address stays at offset 18.
        row().findViewById(R.id.deleteButton).performClick();
        byte[] first = save(1);
        row().findViewById(R.id.deleteButton).performClick();
        assertEquals(1, first[32]);
        assertArrayEquals(IP, at(first, 18));
        // The second press must give a byte-identical packet, so nothing from the first press
        // carries over.
        assertArrayEquals(first, save(2));
    }
}
