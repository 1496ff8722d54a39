/*
 * Cuts off the all-white rows at the bottom of a bitmap and redraws what remains onto a new white
 * ARGB_8888 bitmap of the same width. Only pixels exactly equal to opaque white count as blank.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class BitmapTrimmer {
    public static Bitmap trimBottomBlankRows(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        // One int per pixel, so memory grows with width times height.
        int[] pixels = new int[width * height];

        // 获取像素数组
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        // 从底部向上扫描，找到第一行非空白像素的位置
        int trimY = height;
        // Scans upward; the first row with any non-white pixel sets trimY to one past it, e.g.
        // height 100 with last content in row 79 gives 80. Transparent pixels are not white and
        // stop the scan. An all-white image leaves trimY at height and nothing is cut.
        for (int y = height - 1; y >= 0; y--) {
            boolean isBlankRow = true;
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                if (pixel != 0xFFFFFFFF) { // 0xFFFFFFFF 是白色的 ARGB 值
                    isBlankRow = false;
                    trimY = y + 1; // 找到第一行非空白像素，更新裁剪高度
                    break;
                }
            }
            if (!isBlankRow) {
                break;
            }
        }

        // 截取掉底部空白的部分
        Bitmap trimmedBitmap = Bitmap.createBitmap(src, 0, 0, width, trimY);

        // 创建一个与原始图片宽度相同的新图片
        Bitmap centeredBitmap = Bitmap.createBitmap(width, trimY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centeredBitmap);

        // 在画布上绘制白色背景
        canvas.drawColor(0xFFFFFFFF); // 0xFFFFFFFF 是白色的 ARGB 值

        // The trimmed bitmap has the full source width, so this offset comes out as 0.
        int xOffset = Math.max((width - trimmedBitmap.getWidth()) / 2, 0);
        canvas.drawBitmap(trimmedBitmap, xOffset, 0, null);

        return centeredBitmap;
    }
}
