/*
 * Checks the two queue-number monitor screens against MonitoredDevice displays on port 9100. The
 * single-queue screen polls the display and shows its answer; the four-queue screen shows what the
 * display pushes. Each test connects, changes the device's state, disconnects, reconnects and
 * finally calls leave, while close cancels the poll timer whatever happened.
 */
package page3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static page3.Page3.await;
import static page3.Page3.click;
import static page3.Page3.text;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.AdvancedFunc.queueMonitor;
import com.dalvaBex.printer.views.AdvancedFunc.queueMonitorSingle;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.MonitoredDevice;

/** The queue-number monitors on displays at 127.0.0.1:9100. */
@RunWith(RobolectricTestRunner.class)
public class QueueMonitorTest {
    private Activity screen;

    @After
    public void close() {
        Page3.stopTimer(screen);
    }

    @Test
    public void singleQueueShowsTheNumberTheDisplayAnswers() throws Exception {
        // The display answers an 8-byte request with two bytes. 0x00C8 is 200, and the screen
        // shows it as the four digits 0200.
        try (MonitoredDevice display = MonitoredDevice.polled(9100, 8, new byte[]{0x00, (byte) 0xC8})) {
            ActivityController<queueMonitorSingle> controller = Robolectric.buildActivity(queueMonitorSingle.class).setup();
            screen = controller.get();
            EditText address = screen.findViewById(R.id.ip_input);
            address.setText("");
            // With an empty address the click opens nothing, so the device later counts only the
            // connect and retry connections.
            click(screen, R.id.connect); // no address: nothing is opened
            address.setText("127.0.0.1");
            click(screen, R.id.connect);
            assertTrue(await(() -> text(screen, R.id.queue_number).equals("0200")));
            // The first eight bytes the display received are the poll request the screen sends.
            assertArrayEquals(new byte[]{0x1F, 0x1B, 0x1F, (byte) 0x84, 0x09, 0x02, 0x00, 0x00},
                    Arrays.copyOf(display.received(), 8));

            display.setState(new byte[]{0x01, 0x2C});
            // 0x012C is 300, shown as 0300.
            assertTrue(await(() -> text(screen, R.id.queue_number).equals("0300")));
            click(screen, R.id.disconnect);
            // After disconnect the screen shows 0001 rather than the last number.
            assertTrue(await(() -> text(screen, R.id.queue_number).equals("0001")));
            click(screen, R.id.retry);
            assertTrue(await(() -> text(screen, R.id.queue_number).equals("0300")));
            assertEquals(2, display.awaitConnections(2, 0));
            Page3.leave(controller, screen.findViewById(R.id.queue_number));
        }
    }

    @Test
    public void fourQueuesShowTheNumbersTheDisplaySends() throws Exception {
        // Four big-endian pairs, one per queue. Each label is the queue number followed by four
        // digits: 0x0001 gives 10001, 0x00C8 gives 20200, 0x0100 gives 30256 and 0x1234 gives
        // 44660.
        try (MonitoredDevice display = MonitoredDevice.pushing(9100, new byte[]{0, 1, 0, (byte) 0xC8, 1, 0, 0x12, 0x34})) {
            ActivityController<queueMonitor> controller = Robolectric.buildActivity(queueMonitor.class).setup();
            screen = controller.get();
            ((EditText) screen.findViewById(R.id.address)).setText("127.0.0.1");
            click(screen, R.id.connect);
            assertTrue(await(() -> text(screen, R.id.queue_label_3).equals("44660")));
            assertEquals("10001 20200 30256", text(screen, R.id.queue_label_0) + " " + text(screen, R.id.queue_label_1)
                    + " " + text(screen, R.id.queue_label_2));

            ((Spinner) screen.findViewById(R.id.queue_spinner)).setSelection(1);
            display.setState(new byte[]{0, 2, 0, 3, 0, 4, 0, 5});
            // With spinner index 1 chosen, the single label shows queue 2's value 0x0003 as 20003.
            assertTrue(await(() -> text(screen, R.id.single_queue_label).equals("20003")));

            click(screen, R.id.disconnect);
            // Disconnecting resets the first queue's label to 10000; after reconnecting it reads
            // 10002 from the current state.
            assertTrue(await(() -> text(screen, R.id.queue_label_0).equals("10000")));
            click(screen, R.id.connect);
            assertTrue(await(() -> text(screen, R.id.queue_label_0).equals("10002")));
            Page3.leave(controller, screen.findViewById(R.id.queue_label_0));
        }
    }
}
