package barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Barcode preview images for the barcode screen: zxing encodes the content in the given format and
 * the modules become black pixels on white. With showText the content is written under the bars.
 */
public class BarcodeGenerator {

    /** Returns null when the content can't be encoded in the format. */
    public static Bitmap createBarcode(Context context, String content, BarcodeFormat format,
                                       int width, int height, boolean showText) {
        Bitmap bars;
        try {
            bars = toBitmap(new MultiFormatWriter().encode(content, format, width, height));
        } catch (Exception e) {
            return null;
        }
        if (!showText) {
            return bars;
        }
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        int textHeight = (int) (textSize * 1.5f);
        Bitmap withText = Bitmap.createBitmap(bars.getWidth(), bars.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(withText);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bars, 0, 0, null);
        canvas.drawText(content, bars.getWidth() / 2f, bars.getHeight() + textSize, paint);
        return withText;
    }

    static Bitmap toBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
