/*
 * Scales a bitmap to a print width, reduces each pixel to black or white, and packs the pixels
 * column by column into an FS q command byte array. toRasterBytes drives the flow: scaleToWidth
 * rounds the width up to a multiple of 8, and grayToBit turns each pixel into one bit.
 * buildHeaderCommand separately returns a fixed 13-byte command with three caller-supplied bytes,
 * independent of the raster output.
 */
package app.printing;

import android.graphics.Bitmap;

/**
 * 热敏打印图片处理工具类
 * <p>
 * 提供将 Android Bitmap 转换为热敏打印机位图命令的方法，
 * 以及构建打印机头命令的辅助方法。
 * </p>
 */
public abstract class ThermalImageEncoder {

    /**
     * Gray values above 140 print white; 140 and below print black.
     */
    private static final int GRAY_THRESHOLD = 140;
    /**
     * Used whenever maxWidth is zero or negative.
     */
    private static final int DEFAULT_PRINT_WIDTH = 576;
    private static final int PIXELS_PER_BYTE = 8;

    /**
     * 将 Bitmap 转换为热敏打印机位图字节数组
     * <p>
     * 使用 FS q 命令头，将图片按列优先顺序编码为 1 位黑白像素数据。
     * </p>
     *
     * @param source   源图片
     * @param maxWidth 打印宽度（像素），传 0 或负数则使用默认值 {@link #DEFAULT_PRINT_WIDTH}
     * @return 位图命令字节数组
     */
    public static byte[] toRasterBytes(Bitmap source, int maxWidth) {

        int printWidth = maxWidth;
        if (maxWidth <= 0) {
            printWidth = DEFAULT_PRINT_WIDTH;
        }

        Bitmap resized = scaleToWidth(source, printWidth);

        int width = resized.getWidth();
        int height = resized.getHeight();
        // The scaled width is a multiple of 8, so this divides exactly; e.g. 576 px gives 72.
        int bytesPerRow = resized.getWidth() / PIXELS_PER_BYTE;
        // Height rounded up to a multiple of 8, e.g. 100 becomes 104, so the header reports 13
        // groups of eight rows.
        int heightPadded = ((resized.getHeight() + PIXELS_PER_BYTE - 1) / PIXELS_PER_BYTE) * PIXELS_PER_BYTE;

        // FS q 命令头 (7 字节) + 像素数据
        byte[] cmdHeader = new byte[7];
        cmdHeader[0] = 0x1c;
        cmdHeader[1] = 0x71;
        cmdHeader[2] = 0x01;
        // Counts are written low byte first, then high byte.
        cmdHeader[3] = (byte) (bytesPerRow % 256);
        cmdHeader[4] = (byte) (bytesPerRow / 256);
        cmdHeader[5] = (byte) ((heightPadded / PIXELS_PER_BYTE) % 256);
        cmdHeader[6] = (byte) ((heightPadded / PIXELS_PER_BYTE) / 256);

        // The loop writes width × ceil(height/8) bytes, which equals heightPadded × bytesPerRow,
        // after the 7-byte header; e.g. 576×100 gives 7488 data bytes in a 7520-byte array, with
        // the last 25 left at zero.
        byte[] result = new byte[heightPadded * bytesPerRow + 8 + 24];
        System.arraycopy(cmdHeader, 0, result, 0, cmdHeader.length);

        // 逐字节编码像素数据（列优先，1 字节 = 同一列中 8 个连续像素的 bit）
        int index = 7;
        int[] bitPattern = new int[PIXELS_PER_BYTE];

        // Column-major order: each column emits its bytes from top to bottom before the next
        // column starts.
        for (int col = 0; col < width; col++) {
            for (int rowBase = 0; rowBase < height; rowBase += PIXELS_PER_BYTE) {
                // The width test never fires inside this loop; the height test zeroes a final
                // group with fewer than 8 rows, e.g. at height 100 the group starting at row 96
                // covers rows 96–99 and is written as 0.
                if (col >= resized.getWidth() || rowBase + PIXELS_PER_BYTE - 1 >= resized.getHeight()) {
                    result[index++] = 0;
                } else {
                    for (int bit = 0; bit < PIXELS_PER_BYTE; bit++) {
                        bitPattern[bit] = grayToBit(resized.getPixel(col, rowBase + bit));
                    }
                    // The top pixel of the group is the most significant bit, so only the top
                    // pixel black gives 0x80.
                    result[index++] = (byte) (
                            128 * bitPattern[0]
                                    + 64 * bitPattern[1]
                                    + 32 * bitPattern[2]
                                    + 16 * bitPattern[3]
                                    + 8 * bitPattern[4]
                                    + 4 * bitPattern[5]
                                    + 2 * bitPattern[6]
                                    + bitPattern[7]
                    );
                }
            }
        }

        return result;
    }

    /**
     * 灰度转换：判断像素是否应为黑色（忽略透明度通道）
     *
     * @param pixel 像素 ARGB 整型值
     * @return 1=黑色（打印），0=白色
     */
    private static int grayToBit(int pixel) {
        // Alpha is ignored, so fully transparent 0x00000000 reads as black.
        int red = (pixel & 0xFF0000) >> 16;
        int green = (pixel & 0x00FF00) >> 8;
        int blue = pixel & 0x0000FF;
        // Weighted luminance; pure white gives 255 and prints nothing, pure black gives 0 and
        // prints.
        int gray = (int) (red * 0.3f + green * 0.59f + blue * 0.11f);
        return gray > GRAY_THRESHOLD ? 0 : 1;
    }

    /**
     * 构建热敏打印机头命令（初始化、对齐方式及两个参数字节）
     *
     * @param alignment     对齐方式
     * @param stacking      命令中的第一个参数字节
     * @param characterSize 命令中的第二个参数字节
     * @return 打印机头命令字节数组（13 字节）
     */
    public static byte[] buildHeaderCommand(int alignment, int stacking, int characterSize) {
        // Each int argument keeps only its low 8 bits when cast to byte.
        return new byte[]{
                0x1b, 0x40,                // 初始化打印机
                0x1b, 0x61, (byte) alignment,  // 设置对齐方式
                0x1d, 0x54, 0x1c, 0x70, (byte) stacking, (byte) characterSize, // 附加参数
                0x1b, 0x40                 // 再次初始化打印机
        };
    }

    /**
     * 缩放 Bitmap 到指定宽度（宽度向上取整为 8 的倍数，保持宽高比）
     *
     * @param source 源图片
     * @param width  目标宽度
     * @return 缩放后的 Bitmap
     */
    private static Bitmap scaleToWidth(Bitmap source, int width) {
        // Rounds the width up to a multiple of 8, e.g. 570 becomes 576.
        int adjustedWidth = ((width + PIXELS_PER_BYTE - 1) / PIXELS_PER_BYTE) * PIXELS_PER_BYTE;
        // Keeps the aspect ratio with a truncated height, e.g. 1000×500 at width 576 gives 288; a
        // result below 1 makes createScaledBitmap throw IllegalArgumentException.
        float scaledHeight = (float) (source.getHeight() * adjustedWidth) / source.getWidth();
        return Bitmap.createScaledBitmap(source, adjustedWidth, (int) scaledHeight, true);
    }
}
