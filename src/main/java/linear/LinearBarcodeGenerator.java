package linear;

import android.content.Context;
import android.graphics.Bitmap;

import barcode.BarcodeGenerator;

import com.google.zxing.BarcodeFormat;

/**
 * Preview of a linear barcode whose type the caller doesn't name: CODE 128 holds any printable
 * content, so it stands for the other linear types in the preview.
 */
public class LinearBarcodeGenerator {

    /** Returns null when the content can't be encoded. */
    public static Bitmap createBarcode(Context context, String content, int width, int height, boolean showText) {
        return BarcodeGenerator.createBarcode(context, content, BarcodeFormat.CODE_128, width, height, showText);
    }
}
