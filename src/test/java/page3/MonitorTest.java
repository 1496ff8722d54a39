/*
 * Drives the status monitor end to end. First the main connection is opened through the printer
 * binder to a NetworkPrinter. Then the monitor connects to a MonitoredDevice on port 9101 that
 * pushes a four-byte status, and boxes() reads the eleven checkboxes as a bit string to compare.
 * The test shares static state with PortSelectFra: it sets connected and connectButton itself, and
 * close resets both and cancels the monitor's poll timer.
 */
package page3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static page3.Page3.await;
import static page3.Page3.click;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.posprinter.service.PrinterBinder;
import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.AdvancedFunc.monitor;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.MonitoredDevice;
import standin.NetworkPrinter;
import testsupport.PrinterHost;

/** The status monitor on a printer that sends its 4-byte status unasked. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /** The boxes in the order of boxes(): the first is "monitoring". */
    private static final int[] BOXES = {R.id.sysStatus, R.id.selfTestPattern, R.id.paperNearEnd, R.id.kickoutPin0,
            R.id.cutterError, R.id.errorStatus, R.id.coverOpened, R.id.onlineError, R.id.Offline, R.id.paperEnd,
            R.id.blackMarkPaperExsis};
    /**
     * Kept in a field so close can stop its timer even when the test fails partway.
     */
    private monitor screen;

    @After
    public void close() {
        Page3.stopTimer(screen);
        // These statics outlive the test, so they are reset for the next test in the same JVM.
        PortSelectFra.connected = false;
        PortSelectFra.connectButton = null;
    }

    @Test
    public void showsTheLiveStatusBitsUntilDisconnectedAndAgainOnRetry() throws Exception {
        PrinterBinder binder = PrinterHost.bind();
        try (NetworkPrinter shared = NetworkPrinter.start();
             MonitoredDevice printer = MonitoredDevice.pushing(9101, new byte[]{0x0C, 0x20, 0x00, 0x00})) {
            // The binder's callback must report success before the monitor is opened with
            // connected set.
            assertEquals(List.of("success"), PrinterHost.run(cb -> binder.connectNet("127.0.0.1", shared.getPort(), cb)));
            PortSelectFra.connected = true;
            ActivityController<monitor> controller = Robolectric.buildActivity(monitor.class).setup();
            screen = controller.get();
            // When the screen drops the main connection it sets this button's text back to
            // action_connect, as the later assertion checks.
            PortSelectFra.connectButton = new ButtonBgUi(screen, null);
            ((Spinner) screen.findViewById(R.id.port_spinner)).setSelection(0);
            // Selecting the first port is expected to show the this_port_demorially toast.
            assertTrue(await(() -> screen.getString(R.string.this_port_demorially).equals(ShadowToast.getTextOfLatestToast())));

            EditText address = screen.findViewById(R.id.address);
            address.setText("");
            click(screen, R.id.connect); // no address yet: only the main screen's connection is dropped
            assertTrue(await(() -> !PortSelectFra.connected));
            assertEquals(screen.getString(R.string.action_connect), PortSelectFra.connectButton.getText().toString());
            assertTrue(shared.awaitOpenConnections(0, 5000));

            address.setText("127.0.0.1");
            click(screen, R.id.connect);
            // The expected box pattern for the first pushed status, in BOXES order; the leading 1
            // is the monitoring box.
            assertTrue(await(() -> boxes().equals("11100010001")));
            assertEquals("Monitoring", ((TopBar) screen.findViewById(R.id.top_bar)).getRightButton().getText().toString());

            click(screen, R.id.statusRequest); // the connection stays open
            printer.setState(new byte[]{0x40, 0x48, 0x05, 0x00});
            // The device changes its status on the open connection, and the boxes must follow
            // without a reconnect.
            assertTrue(await(() -> boxes().equals("10001101111")));

            click(screen, R.id.disconnect);
            assertTrue(await(() -> boxes().equals("00000000000")));
            assertEquals("Unmonitored", ((TopBar) screen.findViewById(R.id.top_bar)).getRightButton().getText().toString());

            click(screen, R.id.retry);
            assertTrue(await(() -> boxes().equals("10001101111")));
            // Exactly two connections reach the device in all: one from connect and one from
            // retry.
            assertEquals(2, printer.awaitConnections(2, 0));
            // leave checks that the socket closes and that the poll stops writing the top bar's
            // right button.
            Page3.leave(controller, ((TopBar) screen.findViewById(R.id.top_bar)).getRightButton());
        }
    }

    private String boxes() {
        StringBuilder bits = new StringBuilder();
        for (int id : BOXES) {
            bits.append(((CheckBox) screen.findViewById(id)).isChecked() ? '1' : '0');
        }
        return bits.toString();
    }
}
