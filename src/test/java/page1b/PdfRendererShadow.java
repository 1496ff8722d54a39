/*
 * Replaces PdfRenderer and its Page under Robolectric with PDFBox. The renderer's constructor
 * reads every byte of the descriptor into a PDFDocument, and the page count and page sizes are
 * read from it. Each PageShadow reaches that document through Shadow.extract on the renderer it
 * was opened from. A page therefore works only while its renderer's document is open, and closing
 * the renderer closes that document.
 */
package page1b;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's PDF renderer: Robolectric 4.18.1 has no PdfRenderer shadow and the real one fails on SDK 35
 * (NoSuchMethodError FileDescriptor.getOwnerId$ in ParcelFileDescriptor.detachFd). This renders with PDFBox.
 */
@Implements(PdfRenderer.class)
public class PdfRendererShadow {
    /**
     * openPage hands this object to the Page constructor, so that each page can find this shadow
     * again.
     */
    @RealObject PdfRenderer realObject;
    PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        // Loader.loadPDF throws an IOException on bytes that are not a PDF, and the PdfRenderer
        // constructor passes it on.
        doc = Loader.loadPDF(new FileInputStream(in.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The page is built through its real constructor, so that Robolectric runs PageShadow's
        // __constructor__ with this renderer and the index.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        doc.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        PdfRendererShadow owner;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            // The media box width in points is cut down to an int, so 288.0 gives 288.
            return (int) owner.doc.getPage(index).getMediaBox().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) owner.doc.getPage(index).getMediaBox().getHeight();
        }

        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
            // The scale is the bitmap width over the page width. For example 384/288 ≈ 1.33 turns
            // a 288 x 144 pt page into 384 x 192 pixels. The clip, transform and mode arguments
            // are ignored.
            BufferedImage img = new PDFRenderer(owner.doc).renderImage(index, (float) dest.getWidth() / getWidth());
            // Only the overlap is copied, so any pixels of a larger bitmap outside the image are
            // left as they were.
            int w = Math.min(dest.getWidth(), img.getWidth()), h = Math.min(dest.getHeight(), img.getHeight());
            // getRGB returns ARGB ints row by row with a stride of w, which matches the stride
            // passed to setPixels.
            dest.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
