package escpos;

/** Options of EscPosCommands.printRasterBitmap. */
public final class RasterOptions {
    private RasterOptions() {
    }

    /** How gray becomes black and white: error diffusion (Floyd-Steinberg) or a fixed threshold. */
    public enum DitherMode {
        Dithering,
        Threshold
    }

    /** Where a bitmap narrower than the page is placed. */
    public enum Alignment {
        Left,
        Center,
        Right
    }
}
