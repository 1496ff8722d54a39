package app.curve;

import android.content.Context;

public abstract class DimensionUtil {
    /**
     * Converts dp to whole pixels for the display's density, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
