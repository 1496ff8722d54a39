package page1b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import java.io.File;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.MyWebView;
import com.dalvaBex.printer.views.ThermalPrint.webPrint;
import standin.NetworkPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Web page print: a local page in the MyWebView, printed as raster at the saved width then cut, and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPrintTest {
    private NetworkPrinter printer;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("webPrint.url");
        if (printer != null) printer.close();
    }

    @Test
    public void localPageIsPrintedAtTheSavedWidthThenCutAndSavedAsAnImage() throws Exception {
        String page = getClass().getResource("/page1b/page.html").toString();
        System.setProperty("webPrint.url", page);
        printer = Page1b.connectPrinter();
        Page1b.saveSettings(48, 100, 58, "127.0.0.1"); // 384 dots
        webPrint screen = Robolectric.buildActivity(webPrint.class).setup().get();
        MyWebView web = screen.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView lays out no HTML: it measures to its minimum size, set here as the page's size.
        web.setMinimumWidth(1152);
        web.setMinimumHeight(600);

        screen.findViewById(R.id.printButton).performClick();
        // 1152 x 600 to 576 wide (300 rows), then to 384 (200 rows) on a 384-dot page; a blank page prints no dots.
        assertEquals("init raster 384x200 none cut", Page1b.printed(printer));
        assertEquals("Send Data Successed!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.saveButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_edit)).setText("receipt");
        dialog.findViewById(R.id.input_dialog_confirm).performClick();
        assertTrue(new File(screen.getExternalFilesDir(null), "image/thermal/webimage/receipt.jpg").length() > 0);

        screen.onBackPressed();
        assertEquals(screen.getString(R.string.tip_back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
