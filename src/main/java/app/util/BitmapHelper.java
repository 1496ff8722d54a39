package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import escpos.EscPosCommands;
import escpos.RasterOptions;

/** Bitmap helpers: drawable to bitmap, uniform scaling, PDF pages to bitmaps, raster encoding. */
public final class BitmapHelper {
    private BitmapHelper() {
    }

    /** The drawable's own bitmap when it has one, else the drawable drawn at its intrinsic size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales both axes by the same factor (no filtering), as PosRsaterImageActivity.scaleBitmap
     * does: a 1152x800 image at 0.5 becomes 576x400. A null input gives null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float percent) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.preScale(percent, percent);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** The whole bitmap as one printable GS v 0 raster command at its own width (dithered). */
    public static byte[] encodeRaster(Bitmap bitmap) {
        return EscPosCommands.printRasterBitmap(0, bitmap, RasterOptions.DitherMode.Dithering,
                RasterOptions.Alignment.Left, bitmap.getWidth());
    }

    /** One bitmap per page of the PDF behind uri; an empty list when it cannot be read. */
    public static ArrayList<Bitmap> pdfToBitmaps(Uri uri, Context context) {
        try {
            return renderPages(context.getContentResolver().openFileDescriptor(uri, "r"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** One bitmap per page of the PDF file; an empty list when it cannot be read. */
    public static List<Bitmap> renderPdfPages(File pdf, Context context) {
        try {
            return renderPages(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Renders each page at its size in points (1/72 inch) on white, so that transparent areas do
     * not print black, then closes the descriptor.
     */
    private static ArrayList<Bitmap> renderPages(ParcelFileDescriptor fd) throws IOException {
        ArrayList<Bitmap> pages = new ArrayList<>();
        if (fd == null) {
            return pages;
        }
        try (PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    pages.add(bitmap);
                }
            }
        } finally {
            fd.close();
        }
        return pages;
    }
}
