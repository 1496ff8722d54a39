package ui.tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Utility class for creating tint filters for Drawable objects.
 * Provides helper methods to create ColorFilters based on color states and blend modes.
 * This class is non-instantiable and all methods are static.
 */
public abstract class TintFilters {

	/**
	 * Creates a PorterDuffColorFilter for the given Drawable based on the provided tint list and mode.
	 * If either tintList or mode is null, returns null indicating no tint should be applied.
	 *
	 * @param drawable   the Drawable for which to create the tint filter
	 * @param tintList   the ColorStateList containing color states for tinting
	 * @param tintMode   the PorterDuff.Mode blend mode to apply
	 * @return a PorterDuffColorFilter configured with the appropriate color and mode, or null if tint cannot be applied
	 */
	public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode){
		int color;
		// Both a tint list and a mode are required; without either no filter is built.
		if (tintList == null || tintMode == null) {
			return null;
		}
		// Uses the drawable's current state set, so the filter must be rebuilt when the state
		// changes; 0 is the fallback color when no state matches.
		color = tintList.getColorForState(drawable.getState(), 0);
		return new PorterDuffColorFilter(color, tintMode);
	}
}
