/*
 * Runs the cloud-print console against a local CloudPrintServer reached over HTTPS. The test
 * redirects the screen through the cloudPrint.host and cloudPrint.port properties and installs the
 * server's socket factory as the JVM default. close restores the factory captured when the test
 * instance was built and clears both properties. send clicks a button, waits for the response
 * text, and returns only the bytes the server queued for DEVICE since that click.
 */
package page3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static page3.Page3.await;
import static page3.Page3.click;
import static page3.Page3.text;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.util.IoStreamUtils;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.AdvancedFunc.cloudPrint;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudPrintServer;

/** The cloud-print console against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintTest {
    /** The printer the screen always offers. */
    private static final String DEVICE = "e5227a94c0a5";
    /**
     * Captured per test instance before any test replaces the default, so close can put it back.
     */
    private final SSLSocketFactory systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private CloudPrintServer server;
    private cloudPrint screen;

    @After
    public void close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
        System.clearProperty("cloudPrint.host");
        System.clearProperty("cloudPrint.port");
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void eachButtonPostsItsCallToTheServer() throws Exception {
        server = new CloudPrintServer(DEVICE, "second");
        System.setProperty("cloudPrint.host", "127.0.0.1");
        System.setProperty("cloudPrint.port", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        screen = Robolectric.buildActivity(cloudPrint.class).setup().get();
        // The list response is shown raw: the two device names the server was built with, joined
        // by an escaped newline. The spinner then selects the first name.
        assertTrue(await(() -> text(screen, R.id.textView).equals("{\"result\":\"" + DEVICE + "\\nsecond\"}")));
        assertEquals(DEVICE, ((Spinner) screen.findViewById(R.id.printer_selector)).getSelectedItem());

        assertEquals("1F1B1F67", hex(send(R.id.printer_status)));
        assertEquals("1B70001EFF00", hex(send(R.id.openDrawer)));
        assertEquals("1B4AF01D5601", hex(send(R.id.cutPaper)));
        assertTrue(new String(send(R.id.testPrint), StandardCharsets.US_ASCII).startsWith("TEST ORDER"));

        EditText content = screen.findViewById(R.id.content_edit);
        content.setText("Hi there");
        // In text mode the content is sent as UTF-8 with a trailing newline.
        assertEquals("Hi there\n", new String(send(R.id.slip_placement_button), StandardCharsets.UTF_8));
        Switch hexMode = screen.findViewById(R.id.hex_switch);
        // Turning hex mode on rewrites the field as space-separated hex pairs, one per byte.
        // Sending then posts the bytes themselves, without spaces or a newline.
        hexMode.setChecked(true);
        assertEquals("48 69 20 74 68 65 72 65 ", content.getText().toString());
        assertEquals("4869207468657265", hex(send(R.id.slip_placement_button)));

        content.setText("4G"); // not hex: the server says so and prints nothing
        ((TextView) screen.findViewById(R.id.textView)).setText("");
        int before = server.received(DEVICE).length;
        click(screen, R.id.slip_placement_button);
        assertTrue(await(() -> text(screen, R.id.textView).contains("not hex")));
        assertEquals(before, server.received(DEVICE).length);
        // Turning hex mode off brings back the text held before it was turned on, not a conversion
        // of the invalid 4G.
        hexMode.setChecked(false);
        assertEquals("Hi there", content.getText().toString());
    }

    @Test
    public void aButtonPressedBeforeTheListLoadsDoesNothing() throws Exception {
        // A socket that takes connections into its backlog but never answers keeps the list from
        // loading, so no printer is selected.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("cloudPrint.host", "127.0.0.1");
            System.setProperty("cloudPrint.port", String.valueOf(silent.getLocalPort()));
            screen = Robolectric.buildActivity(cloudPrint.class).setup().get();
            assertNull(((Spinner) screen.findViewById(R.id.printer_selector)).getSelectedItem());
            // These clicks must return without throwing; the test asserts nothing more.
            click(screen, R.id.printer_status);
            click(screen, R.id.slip_placement_button);
        }
    }

    /** Clicks the button and returns what the printer was sent for it. */
    private byte[] send(int button) throws InterruptedException {
        int before = server.received(DEVICE).length;
        ((TextView) screen.findViewById(R.id.textView)).setText("");
        click(screen, button);
        assertTrue(await(() -> !text(screen, R.id.textView).isEmpty()));
        byte[] all = server.received(DEVICE);
        return Arrays.copyOfRange(all, before, all.length);
    }

    private static String hex(byte[] bytes) {
        // Upper-case hex without separators, as the expected strings show.
        return IoStreamUtils.bytesToHexString(bytes);
    }
}
