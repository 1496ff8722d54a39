package page1b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.util.FileUtils;
import com.dalvaBex.printer.views.MainInterface.PortSelectFra;
import com.dalvaBex.printer.views.MainInterface.PrinterConfig;
import com.dalvaBex.printer.views.ThermalPrint.ItemPdfPdfactivity;
import standin.NetworkPrinter;
import testsupport.PrinterHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the page-1 PDF, file, web and print-service tests. */
final class Page1b {
    /** A stand-in network printer, connected through the app's binder as page 0 leaves it. */
    static NetworkPrinter connectPrinter() throws Exception {
        NetworkPrinter printer = NetworkPrinter.start();
        PrinterHost.run(cb -> PrinterHost.bind().connectNet("127.0.0.1", printer.getPort(), cb));
        PortSelectFra.connected = true;
        return printer;
    }

    /** Saves the paper and a network printer at key in both copies that PortSelectFra writes. */
    static void saveSettings(int displayWidth, int displayHeight, int actualWidth, String key) throws IOException {
        PrinterConfig config = new PrinterConfig();
        config.paperDisplayWidth = displayWidth;
        config.paperDisplayHeight = displayHeight;
        config.paperActualWidth = actualWidth;
        config.printerInfo.setPort(2);
        config.printerInfo.setPrinterKey(key);
        FileUtils.saveFileToSdCard(PortSelectFra.settingsDir, "thermalSettings", config.toString());
        FileUtils.saveStringToExternalFile(RuntimeEnvironment.getApplication(), "/thermalSettings", "thermalSettings", config.toString());
    }

    /** A PDF of w x h pt pages; page k (from 1) has a black box k * w / 8 wide at its left edge. */
    static byte[] pdf(int pages, int w, int h) {
        StringBuilder kids = new StringBuilder(), body = new StringBuilder();
        for (int k = 1; k <= pages; k++) {
            String content = "0 0 0 rg 0 0 " + (k * w / 8) + " " + h + " re f";
            kids.append(2 * k + 1).append(" 0 R ");
            body.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(w).append(' ').append(h)
                    .append("] /Contents ").append(2 * k + 2).append(" 0 R >>\u0000<< /Length ").append(content.length())
                    .append(" >>\nstream\n").append(content).append("\nendstream\u0000");
        }
        String[] objects = ("<< /Type /Catalog /Pages 2 0 R >>\u0000<< /Type /Pages /Kids [" + kids + "] /Count " + pages
                + " >>\u0000" + body).split("\u0000");
        StringBuilder out = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        return (out + "xref\n0 " + (objects.length + 1) + "\n" + xref + "trailer\n<< /Size " + (objects.length + 1)
                + " /Root 1 0 R >>\nstartxref\n" + out.length() + "\n%%EOF\n").getBytes();
    }

    /** A file another app offers: a document provider's content Uri (here the app's FileProvider). */
    static Uri offered(String name, byte[] content) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>()); // it keeps an earlier test's dirs
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.dalvaBex.printer.fileprovider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        return FileProvider.getUriForFile(app, provider.authority, file);
    }

    /** Runs the file picker the screen started, choosing uri in the system document picker; returns its result. */
    static Intent pick(Intent pickerIntent, Uri uri) {
        ItemPdfPdfactivity picker = Robolectric.buildActivity(ItemPdfPdfactivity.class, pickerIntent).setup().get();
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        return shadowOf(picker).getResultIntent();
    }

    /**
     * The printer's bytes in words: init, feed n, cut (GS V 66 0 LF LF NUL), and for consecutive GS v 0 bands
     * "raster WxH a-b" (page width in dots x rows, black dots from column a to b, or "none").
     */
    static String describe(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; ) {
            if (at(b, i, 0x1B, 0x40)) {
                s.append(" init");
                i += 2;
            } else if (at(b, i, 0x1B, 0x64)) {
                s.append(" feed ").append(b[i + 2]);
                i += 3;
            } else if (at(b, i, 0x1D, 0x56, 0x42, 0x00, 0x0A, 0x0A, 0x00)) {
                s.append(" cut");
                i += 7;
            } else if (at(b, i, 0x1D, 0x76, 0x30)) {
                int dots = 8 * ((b[i + 4] & 0xFF) + 256 * (b[i + 5] & 0xFF)), rows = 0, from = dots, to = -1;
                for (; at(b, i, 0x1D, 0x76, 0x30); i += 8 + dots / 8 * ((b[i + 6] & 0xFF) + 256 * (b[i + 7] & 0xFF))) {
                    int n = (b[i + 6] & 0xFF) + 256 * (b[i + 7] & 0xFF);
                    for (int d = 0; d < dots * n; d++) {
                        if ((b[i + 8 + d / 8] & (0x80 >> (d % 8))) != 0) {
                            from = Math.min(from, d % dots);
                            to = Math.max(to, d % dots + 1);
                        }
                    }
                    rows += n;
                }
                s.append(" raster ").append(dots).append('x').append(rows).append(to < 0 ? " none" : " " + from + "-" + to);
            } else {
                s.append(String.format(" %02X", b[i++]));
            }
        }
        return s.toString().trim();
    }

    private static boolean at(byte[] b, int i, int... expected) {
        for (int k = 0; k < expected.length; k++) {
            if (i + k >= b.length || (b[i + k] & 0xFF) != expected[k]) return false;
        }
        return true;
    }

    /** Runs the main looper until the printer has been quiet for two rounds, then describes all it got. */
    static String printed(NetworkPrinter printer) throws InterruptedException {
        for (int seen = -1, quiet = 0; quiet < 2; ) {
            PrinterHost.idleMain();
            Thread.sleep(200);
            quiet = seen == printer.received().length ? quiet + 1 : 0;
            seen = printer.received().length;
        }
        return describe(printer.received());
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            PrinterHost.idleMain();
            Thread.sleep(20);
        }
    }
}
