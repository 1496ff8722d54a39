/*
 * Tests the PDF print screen end to end against a NetworkPrinter. The first test sets the paper
 * width on PaperSizeSetActivity and picks a two-page PDF through the picker intent. It then pages
 * with the next button and compares each printed job with the text that Page1b.printed reports.
 * The second test feeds the screen through share and view intents, and the renderer shadows in the
 * Config draw the pages with PDFBox.
 */
package page1b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.PrinterSetting.PaperSizeSetActivity;
import com.dalvaBex.printer.views.ThermalPrint.PdfPrintActivity;
import standin.NetworkPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** PDF print: a picked, shared or viewed PDF, paged through and printed as raster at the paper width set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PdfRendererShadow.class, PdfRendererShadow.PageShadow.class})
public class PdfPrintTest {
    private NetworkPrinter printer;

    @After
    public void tearDown() throws Exception {
        // Only tests that got as far as connecting have a printer to close.
        if (printer != null) printer.close();
    }

    @Test
    public void pickedPdfPrintsThePageAtTheSavedWidthThenAllPagesWithCuts() throws Exception {
        printer = Page1b.connectPrinter();
        PdfPrintActivity screen = Robolectric.buildActivity(PdfPrintActivity.class).setup().get();
        // The header button opens the paper size screen. The width saved there is what the later
        // print jobs use.
        screen.findViewById(R.id.head_btop_BUTTON).performClick();
        Intent paperSize = shadowOf(screen).getNextStartedActivity();
        assertEquals(PaperSizeSetActivity.class.getName(), paperSize.getComponent().getClassName());
        PaperSizeSetActivity paper = Robolectric.buildActivity(PaperSizeSetActivity.class, paperSize).setup().get();
        ((EditText) paper.findViewById(R.id.edt_paper_display_width)).setText("48"); // 384 dots
        // The width has to be saved before any print button is pressed, or the jobs would not be
        // 384 dots wide.
        paper.findViewById(R.id.btn_paper_size_save).performClick();

        screen.findViewById(R.id.btop_pdf_print_BUTTON).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // The picker is asked for PDFs through the fileType extra, so the result is replayed on
        // that same intent.
        assertEquals("pdf", picker.getStringExtra("fileType"));
        Intent picked = Page1b.pick(picker, Page1b.offered("two.pdf", Page1b.pdf(2, 288, 144)));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked);
        TextView counter = screen.findViewById(R.id.thermal_pdf_TEXTVIEW);
        assertEquals("1/2", counter.getText().toString());
        screen.findViewById(R.id.btop_pdf_next_BUTTON).performClick();
        // The second press goes past the last page, yet the counter stays at 2/2.
        screen.findViewById(R.id.btop_pdf_next_BUTTON).performClick();
        assertEquals("2/2", counter.getText().toString());

        // 288 x 144 pt at 384 dots: 192 rows on a 384-dot page; page 2's box is 72 pt, 96 dots.
        screen.findViewById(R.id.btop_pdf_eject_BUTTON).performClick();
        // Eject prints only the page on screen, with a feed and no cut.
        assertEquals("init raster 384x192 0-96 feed 0", Page1b.printed(printer));

        // Each page of a print-all run gets its own init, its raster and a cut. Page 1's span of
        // 0-48 is a 36 pt box at the same 384/288 scale.
        String all = " init raster 384x192 0-48 feed 0 cut init raster 384x192 0-96 feed 0 cut";
        screen.findViewById(R.id.btop_pdf_print_All_BUTTON).performClick();
        screen.findViewById(R.id.btop_pdf_print_All_BUTTON).performClick(); // the second run waits for the first
        // The two print-all runs appear whole and in order after the eject output, not
        // interleaved.
        assertEquals("init raster 384x192 0-96 feed 0" + all + all, Page1b.printed(printer));
    }

    @Test
    public void sharedFileThatIsNoPdfIsRefusedThenAViewedPdfPrintsInTextMode() throws Exception {
        printer = Page1b.connectPrinter();
        // The name ends in .pdf but the bytes are not a PDF, so the screen refuses it by its
        // content.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Page1b.offered("notes.pdf", "not a PDF".getBytes()));
        PdfPrintActivity refused = Robolectric.buildActivity(PdfPrintActivity.class, share).setup().get();
        assertEquals("无法加载 PDF 文件", ShadowToast.getTextOfLatestToast());
        // The refused screen sends nothing here, since the printer's output below holds only the
        // later page.
        refused.findViewById(R.id.btop_pdf_eject_BUTTON).performClick();

        Intent view = new Intent(Intent.ACTION_VIEW, Page1b.offered("one.pdf", Page1b.pdf(1, 288, 144)));
        PdfPrintActivity screen = Robolectric.buildActivity(PdfPrintActivity.class, view).setup().get();
        assertEquals("1/1", ((TextView) screen.findViewById(R.id.thermal_pdf_TEXTVIEW)).getText().toString());
        ((Switch) screen.findViewById(R.id.btop_pdf_print_SWITCH)).setChecked(true);
        screen.findViewById(R.id.btop_pdf_eject_BUTTON).performClick();
        // Nothing was saved in this test and the page prints 576 dots wide. The scale is 576/288 =
        // 2, so 144 pt gives 288 rows and the 36 pt box gives 72 dots.
        assertEquals("init raster 576x288 0-72 feed 0", Page1b.printed(printer)); // the page: no text is extracted
    }
}
