/*
 * Drives the FilePrint screen. A bin file chosen through the screen's picker is sent to a
 * NetworkPrinter unchanged, and the send button then adds a fixed command. A txt file shared to
 * the screen by ACTION_SEND is handed to TextPrintAcitvity as text, with wrong choices refused by
 * toasts. Each printing test connects its own printer through Page1b.connectPrinter, and tearDown
 * closes it. Page1b.offered writes the file and serves it as a FileProvider content Uri, and
 * Page1b.printed runs the main looper until the printer stops receiving bytes.
 */
package page1b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.ThermalPrint.FilePrint;
import com.dalvaBex.printer.views.ThermalPrint.TextPrintAcitvity;
import standin.NetworkPrinter;
import testsupport.PrinterHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** File print: a picked bin file goes to the printer as it is; a received txt goes to the text screen. */
@RunWith(RobolectricTestRunner.class)
public class FilePrintTest {
    /**
     * These are the exact bytes the send button must add after the file; they are compared byte
     * for byte.
     */
    private static final byte[] TEST_COMMAND = {0x1F, 0x1B, 0x1C, 0x06, (byte) 0xFF, 'b', 'o', 'o', 't', 0x08, 0x00, 0x0D, 0x0A};

    private NetworkPrinter printer;

    @After
    public void tearDown() throws Exception {
        // receivedTxtGoesToTheTextScreenAndMistakesAreRefused never starts a printer, so the field
        // can be null.
        if (printer != null) printer.close();
    }

    @Test
    public void pickedBinIsSentOnceThenTheTestCommand() throws Exception {
        printer = Page1b.connectPrinter();
        byte[] file = new byte[25000]; // a 1F 1B 1C 07 upload: two 10000-byte chunks and the rest
        // Each byte is i & 0xFF, so a dropped or repeated chunk would show up in the array
        // comparison. The first four bytes are then overwritten with the header.
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        System.arraycopy(new byte[]{0x1F, 0x1B, 0x1C, 0x07}, 0, file, 0, 4);
        FilePrint screen = Robolectric.buildActivity(FilePrint.class).setup().get();

        screen.findViewById(R.id.btn_open).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // The picker is asked for "bin" files.
        assertEquals("bin", picker.getStringExtra("fileType"));
        Intent picked = Page1b.pick(picker, Page1b.offered("fw.bin", file));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked);
        assertTrue(((TextView) screen.findViewById(R.id.tv_path)).getText().toString().endsWith("/fw.bin"));

        screen.findViewById(R.id.btn_print).performClick();
        // The description is ignored; the call only waits until two quiet rounds pass.
        Page1b.printed(printer);
        assertEquals(screen.getString(R.string.printSuccess), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_send).performClick();
        Page1b.printed(printer);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(file);
        expected.write(TEST_COMMAND);
        // received() holds the whole session, so the file must appear exactly once, followed
        // directly by TEST_COMMAND.
        assertArrayEquals(expected.toByteArray(), printer.received());
    }

    @Test
    public void shortBinPickedWhileOnTextIsSentWhole() throws Exception {
        printer = Page1b.connectPrinter();
        FilePrint screen = Robolectric.buildActivity(FilePrint.class).setup().get();
        Spinner type = screen.findViewById(R.id.spinner_filetype);
        type.setSelection(0);
        screen.findViewById(R.id.btn_open).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Page1b.pick(picker, Page1b.offered("cut.bin", new byte[]{0x1B, 0x69, 0x0A})));
        // The file was picked while the type was 0, and the type is switched to 1 only before
        // printing; all 3 bytes must still be sent.
        type.setSelection(1);
        screen.findViewById(R.id.btn_print).performClick();
        Page1b.printed(printer);
        assertEquals(screen.getString(R.string.printSuccess), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{0x1B, 0x69, 0x0A}, printer.received());
    }

    @Test
    public void receivedTxtGoesToTheTextScreenAndMistakesAreRefused() throws Exception {
        // The binder is bound but not connected, and the flag is cleared.
        PrinterHost.bind();
        PortSelectFra.connected = false;
        FilePrint empty = Robolectric.buildActivity(FilePrint.class).setup().get();
        empty.findViewById(R.id.btn_print).performClick();
        // This is literal English text, not a string resource.
        assertEquals("No files are selected", ShadowToast.getTextOfLatestToast());
        empty.findViewById(R.id.btn_send).performClick();
        assertEquals(empty.getString(R.string.error_offline), ShadowToast.getTextOfLatestToast());

        // "milk\r\nbread" must reach the text screen as "milk\nbread\n": CRLF becomes LF and a
        // final newline is added.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                Page1b.offered("list.txt", "milk\r\nbread".getBytes()));
        FilePrint screen = Robolectric.buildActivity(FilePrint.class, share).setup().get();
        screen.findViewById(R.id.btn_print).performClick();
        Intent text = shadowOf(screen).getNextStartedActivity();
        assertEquals(TextPrintAcitvity.class.getName(), text.getComponent().getClassName());
        assertEquals("milk\nbread\n", text.getStringExtra("fileType"));

        ((Spinner) screen.findViewById(R.id.spinner_filetype)).setSelection(1);
        // With type 1 selected, the shared txt file is refused as not being a bin file.
        screen.findViewById(R.id.btn_print).performClick();
        assertEquals("This file is not a bin type", ShadowToast.getTextOfLatestToast());
    }
}
