/*
 * Tints colors by elevation, using theme values read once in the constructor to decide whether and
 * how strongly the overlay color is blended in. adjustColor changes only colors whose opaque RGB
 * equals the theme surface color, and only while the overlay is enabled. It keeps their original
 * alpha while applyAlpha layers the overlay over them.
 */
package ui.shadow;

import com.google.android.material.resources.MaterialAttributes;

import com.dalvaBex.printer.R;

import com.google.android.material.color.MaterialColors;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.graphics.Color;

public class ShadowAlphaCalculator {
	private final boolean enabled;
	private final int overlayColor;
	private final int colorKey;
	private final float density;

	/**
	 * Missing theme attributes fall back to disabled and color 0, so adjustColor then returns
	 * every color unchanged.
	 */
	public ShadowAlphaCalculator(Context context) {
		this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
		this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
		this.colorKey = MaterialColors.getColor(context, R.attr.colorSurface, 0);
		this.density = context.getResources().getDisplayMetrics().density;
	}

	private boolean isKeyColor(int color) {
		// Forcing full alpha lets translucent variants of the surface color still match.
		int rgb = ColorUtils.setAlphaComponent(color, 255);
		return rgb == this.colorKey;
	}

	public float computeAlpha(float elevationPx) {
		if (this.density <= 0.0F || elevationPx <= 0.0F) {
			return 0.0F;
		} else {
			// grows logarithmically with the elevation in dp, capped at 1
			float elevationDp = elevationPx / this.density;
			// For example, 8 px at density 2 is 4 dp, and ln(5)≈1.609 gives 9.24, so the alpha is
			// about 0.092.
			float val = (float) Math.log1p(elevationDp) * 4.5F + 2.0F;
			return Math.min(val / 100.0F, 1.0F);
		}
	}

	public int applyAlpha(int baseColor, float elevationPx) {
		float alphaFactor = this.computeAlpha(elevationPx);
		int originalAlpha = Color.alpha(baseColor);
		int rgb = ColorUtils.setAlphaComponent(baseColor, 255);
		int adjusted = MaterialColors.layer(rgb, this.overlayColor, alphaFactor);
		return ColorUtils.setAlphaComponent(adjusted, originalAlpha);
	}

	public int adjustColor(int color, float elevationPx) {
		return !this.enabled || !this.isKeyColor(color)
				? color
				: this.applyAlpha(color, elevationPx);
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
