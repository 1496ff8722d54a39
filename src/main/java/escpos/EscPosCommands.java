package escpos;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** ESC/POS command bytes, one method per command. */
public final class EscPosCommands {
    /** Gray at or below this prints black in Threshold mode (the value ThermalImageEncoder uses). */
    private static final int GRAY_THRESHOLD = 140;
    /** Rows per GS v 0 command; a taller image is sent as several bands, one after another. */
    private static final int BAND_HEIGHT = 128;

    private EscPosCommands() {
    }

    /** ESC @: initialize the printer. */
    public static byte[] initPrinter() {
        return new byte[]{0x1B, 0x40};
    }

    /** LF: print the buffer and feed one line. */
    public static byte[] lineFeed() {
        return new byte[]{0x0A};
    }

    /** ESC d n: print the buffer and feed n lines. */
    public static byte[] feedPaper(int n) {
        return new byte[]{0x1B, 0x64, (byte) n};
    }

    /** GS V m: cut (0/48 full, 1/49 partial). */
    public static byte[] cutPaper(int m) {
        return new byte[]{0x1D, 0x56, (byte) m};
    }

    /** GS V m n: with m 65/66, feed to the cutting position plus n and cut. */
    public static byte[] cutPaper(int m, int n) {
        return new byte[]{0x1D, 0x56, (byte) m, (byte) n};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] selectAlignment(int n) {
        return new byte[]{0x1B, 0x61, (byte) n};
    }

    /** GS ( A 2 0 0 2: print the printer's test (status) page on roll paper. */
    public static byte[] selfTest() {
        return new byte[]{0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02};
    }

    /**
     * GS ( k QR code: model 2, module size, error correction level (sent as given), store the
     * UTF-8 data, print the symbol.
     */
    public static byte[] printQrCode(int size, int errLevel, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int storeLength = bytes.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}, 0, 9);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) errLevel}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (storeLength % 256), (byte) (storeLength / 256), 0x31, 0x50, 0x30}, 0, 8);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}, 0, 8);
        return out.toByteArray();
    }

    /**
     * GS v 0 raster image: the bitmap in black and white on a page pageWidth dots wide (rounded up
     * to whole bytes), placed by alignment; a wider bitmap is scaled down to the page. Rows run top
     * to bottom, the leftmost pixel in the high bit, and every BAND_HEIGHT rows start a new
     * {@code 1D 76 30 m xL xH yL yH} command. Transparent pixels count as white.
     */
    public static byte[] printRasterBitmap(int m, Bitmap bitmap, RasterOptions.DitherMode mode,
                                           RasterOptions.Alignment alignment, int pageWidth) {
        int bytesPerRow = (pageWidth + 7) / 8;
        int pageDots = bytesPerRow * 8;
        Bitmap image = bitmap;
        if (image.getWidth() > pageDots) {
            int scaledHeight = Math.max(1, image.getHeight() * pageDots / image.getWidth());
            image = Bitmap.createScaledBitmap(image, pageDots, scaledHeight, true);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int left = 0;
        if (alignment == RasterOptions.Alignment.Center) {
            left = (pageDots - w) / 2;
        } else if (alignment == RasterOptions.Alignment.Right) {
            left = pageDots - w;
        }

        boolean[] black = toBlackAndWhite(image, mode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int top = 0; top < h; top += BAND_HEIGHT) {
            int rows = Math.min(BAND_HEIGHT, h - top);
            out.write(new byte[]{0x1D, 0x76, 0x30, (byte) m,
                    (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256),
                    (byte) (rows % 256), (byte) (rows / 256)}, 0, 8);
            byte[] band = new byte[bytesPerRow * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < w; x++) {
                    if (black[(top + y) * w + x]) {
                        int dot = left + x;
                        band[y * bytesPerRow + dot / 8] |= (byte) (0x80 >> (dot % 8));
                    }
                }
            }
            out.write(band, 0, band.length);
        }
        return out.toByteArray();
    }

    /** One flag per pixel, row by row: true prints black. */
    private static boolean[] toBlackAndWhite(Bitmap image, RasterOptions.DitherMode mode) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] gray = new float[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int alpha = p >>> 24;
            float luminance = ((p >> 16) & 0xFF) * 0.3f + ((p >> 8) & 0xFF) * 0.59f + (p & 0xFF) * 0.11f;
            gray[i] = (luminance * alpha + 255f * (255 - alpha)) / 255f;
        }
        boolean[] black = new boolean[w * h];
        if (mode == RasterOptions.DitherMode.Threshold) {
            for (int i = 0; i < gray.length; i++) {
                black[i] = gray[i] <= GRAY_THRESHOLD;
            }
            return black;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float old = gray[i];
                black[i] = old < 128f;
                float error = old - (black[i] ? 0f : 255f);
                if (x + 1 < w) {
                    gray[i + 1] += error * 7 / 16;
                }
                if (y + 1 < h) {
                    if (x > 0) {
                        gray[i + w - 1] += error * 3 / 16;
                    }
                    gray[i + w] += error * 5 / 16;
                    if (x + 1 < w) {
                        gray[i + w + 1] += error / 16;
                    }
                }
            }
        }
        return black;
    }
}
