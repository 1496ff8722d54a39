/*
 * Tests ThermalPrintService through the IPrintService binder, the way the system spooler reaches
 * it. Spooler is the client side: it collects the printers the service publishes, records job
 * states and supplies a one-page PDF. setUp saves the settings, and start binds the service and
 * queues the job. Each test then checks the published capabilities, what reached the
 * NetworkPrinter, or the job's final state. PortSelectFra.port and connected are static state that
 * the tests set and read, and tearDown resets the port to 9100.
 */
package page1b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.ThermalPrint.ThermalPrintService;
import standin.NetworkPrinter;
import testsupport.PrinterHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The system print service: its printer and paper sizes, and queued jobs sent as raster to the saved printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PdfRendererShadow.class, PdfRendererShadow.PageShadow.class})
public class ThermalPrintServiceTest {
    /** The 48 mm x 100 mm paper of the saved settings, as the print dialog offers it. */
    private static final MediaSize PAPER = new MediaSize("48mm*100mm", "48mm*100mm", 1889, 3936);

    // Set only by the tests that open a printer, and closed in tearDown.
    private NetworkPrinter printer;

    /** The system print spooler's side (Android's part): the job's state and document, the printers published. */
    static final class Spooler extends IPrintServiceClient.Stub {
        /**
         * There are two jobs so that one can be cancelled while the other prints. of() routes each
         * id to one of them.
         */
        final PrintJobInfo job = new PrintJobInfo(), other = new PrintJobInfo();
        final List<PrinterInfo> printers = new ArrayList<>();

        /**
         * Only the main job is listed as known to the spooler.
         */
        @Override public List<PrintJobInfo> getPrintJobInfos() { return List.of(job); }
        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return of(id); }
        /**
         * Keeps the state the service reports on the matching job, which is how the tests see
         * COMPLETED, FAILED or CANCELED.
         */
        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) { of(id).setState(state); return true; }
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int res, CharSequence pkg) { }
        @Override public void onPrintersRemoved(ParceledListSlice list) { }
        @Override public void onCustomPrinterIconLoaded(PrinterId id, android.graphics.drawable.Icon icon) { }
        /**
         * Keeps every printer the service publishes, and the discovery test counts them.
         */
        @Override @SuppressWarnings("unchecked") public void onPrintersAdded(ParceledListSlice list) { printers.addAll(list.getList()); }
        /**
         * Until other is given an id, its id is null, equals returns false and every id maps to
         * job.
         */
        PrintJobInfo of(PrintJobId id) { return id.equals(other.getId()) ? other : job; }

        /** The document: one 144 x 72 pt page, its box 18 pt wide. */
        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            // The service reads the job's document from this descriptor. Every job gets the same
            // PDF.
            try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                out.write(Page1b.pdf(1, 144, 72));
            } catch (IOException e) {
                // A failed write is rethrown unchecked, since the overridden method declares no
                // IOException.
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        PrinterHost.bind();
        // These settings are what the service reads for paper and printer address, and a width of
        // 48 gives 384 dots. One test deletes the file to run without them.
        Page1b.saveSettings(48, 100, 58, "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        // The tests point the static port at their own printer's port, so it is put back for the
        // next test.
        PortSelectFra.port = 9100;
        if (printer != null) printer.close();
    }

    /** Starts the service as the spooler does; with queue, queues a job on PAPER (and cancels it at once if asked). */
    private static IPrintService start(Spooler spooler, boolean queue, boolean cancel) throws Exception {
        // create() runs onCreate. onBind with the print service action returns the binder the
        // spooler would get.
        ThermalPrintService service = Robolectric.buildService(ThermalPrintService.class).create().get();
        IPrintService binder = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        // The client must be set before a job is queued, because the service reports job state and
        // fetches data through it.
        binder.setClient(spooler);
        // Each start gives the job a new id, so it never equals other's id.
        spooler.job.setId(new PrintJobId());
        spooler.job.setState(PrintJobInfo.STATE_QUEUED);
        spooler.job.setCopies(1);
        // Only the media size is set, and it is PAPER, the size the saved settings publish first.
        spooler.job.setAttributes(new PrintAttributes.Builder().setMediaSize(PAPER).build());
        if (queue) binder.onPrintJobQueued(spooler.job);
        // The cancel follows straight after queueing, and the cancel test then expects nothing
        // sent and a CANCELED state.
        if (cancel) binder.requestCancelPrintJob(spooler.job);
        return binder;
    }

    @Test
    public void publishesItsPrinterWithThePaperSizesOfTheSavedSettings() throws Exception {
        Spooler spooler = new Spooler();
        IPrintService binder = start(spooler, false, false);
        binder.createPrinterDiscoverySession();
        binder.startPrinterDiscovery(null);
        // Runs the main looper's pending work, so the printer has been added before the checks.
        PrinterHost.idleMain();

        assertEquals(1, spooler.printers.size());
        PrinterInfo info = spooler.printers.get(0);
        // The name ends in [Receipt], and the saved IP address is the description.
        assertTrue(info.getName(), info.getName().endsWith("[Receipt]"));
        assertEquals("127.0.0.1", info.getDescription());
        StringBuilder sizes = new StringBuilder();
        for (MediaSize size : info.getCapabilities().getMediaSizes()) {
            sizes.append(size.getLabel(null)).append(' ').append(size.getWidthMils()).append('x').append(size.getHeightMils()).append(", ");
        }
        // The saved 48 x 100 mm size comes first, then four fixed sizes, with widths and heights
        // in mils. For example 58 mm is about 2283 mils.
        assertEquals("48mm*100mm 1889x3936, 58mm*100mm 2283x3937, 80mm*150mm 3149x5905, 80mm*210mm 3149x8267, "
                + "72mm*297mm 2834x11692, ", sizes.toString());
        assertEquals(PAPER, info.getCapabilities().getDefaults().getMediaSize());
    }

    @Test
    public void queuedJobReconnectsToTheSavedNetworkPrinterSendsRasterAndCompletes() throws Exception {
        printer = NetworkPrinter.start();
        // The service must connect to this printer itself, since connected is false.
        PortSelectFra.port = printer.getPort();
        PortSelectFra.connected = false;

        Spooler spooler = new Spooler();
        start(spooler, true, false);
        // 144 pt to 384 dots: 192 rows, the 18 pt box 48 dots at the left edge.
        assertEquals("init init raster 384x192 0-48 init", Page1b.printed(printer));
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.job.getState());
        // Waits up to 2000 ms until the printer sees no open connection, and only then is the flag
        // checked.
        assertTrue("it disconnects after the job", printer.awaitOpenConnections(0, 2000));
        Page1b.until(() -> !PortSelectFra.connected);
        assertFalse(PortSelectFra.connected);
    }

    @Test
    public void jobFailsWhenTheSavedPrinterCannotBeReached() throws Exception {
        NetworkPrinter gone = NetworkPrinter.start();
        // Closing the printer right after reading its port leaves a port with nothing listening,
        // so the connect fails.
        PortSelectFra.port = gone.getPort();
        gone.close();
        PortSelectFra.connected = false;

        Spooler spooler = new Spooler();
        start(spooler, true, false);
        // The failure comes in asynchronously, so the state is polled before it is asserted.
        Page1b.until(() -> spooler.job.getState() == PrintJobInfo.STATE_FAILED);
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.job.getState());
        assertFalse(PortSelectFra.connected);
    }

    @Test
    public void jobWithoutSavedSettingsFailsAndLeavesThePrinterUnconnected() throws Exception {
        // Removes the settings file that setUp saved. Without it the job fails before any connect.
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "thermalSettings/thermalSettings").delete();
        PortSelectFra.connected = false;

        Spooler spooler = new Spooler();
        start(spooler, true, false);
        Page1b.until(() -> spooler.job.getState() == PrintJobInfo.STATE_FAILED);
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.job.getState());
        assertFalse("no connect was made", PortSelectFra.connected);
    }

    @Test
    public void jobCancelledBeforeItRunsSendsNothing() throws Exception {
        printer = Page1b.connectPrinter();

        Spooler spooler = new Spooler();
        start(spooler, true, true);
        // The cancelled job sent no bytes at all, not even an init.
        assertEquals("", Page1b.printed(printer));
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.job.getState());
    }

    @Test
    public void cancellingOneQueuedJobStillPrintsTheOther() throws Exception {
        printer = Page1b.connectPrinter();

        Spooler spooler = new Spooler();
        IPrintService binder = start(spooler, true, false);
        // other gets its own id, so setPrintJobState through of() updates it and not job.
        spooler.other.setId(new PrintJobId());
        spooler.other.setState(PrintJobInfo.STATE_QUEUED);
        binder.onPrintJobQueued(spooler.other);
        binder.requestCancelPrintJob(spooler.other);
        // The output is the same as for a single job, so the cancelled job added nothing.
        assertEquals("init init raster 384x192 0-48 init", Page1b.printed(printer));
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.job.getState());
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.other.getState());
    }
}
