package ui.shadow;

import themes.FlagReader;

import attrs.ResourceKeys;

import colors.ResourceReader;

import colorutil.ColorMath;

import android.content.Context;
import android.graphics.Color;

public class ShadowAlphaCalculator {
	private final boolean enabled;
	private final int alpha;
	private final int colorKey;
	private final float density;

	public ShadowAlphaCalculator(Context context) {
		this.enabled = FlagReader.readBoolean(context, ResourceKeys.enabledAttr, false);
		this.alpha = ResourceReader.readInt(context, ResourceKeys.alphaAttr, 0);
		this.colorKey = ResourceReader.readInt(context, ResourceKeys.colorKeyAttr, 0);
		this.density = context.getResources().getDisplayMetrics().density;
	}

	private boolean isKeyColor(int color) {
		// Alpha is forced to 255 so only the RGB part is compared with colorKey.
		int rgb = ColorMath.withAlpha(color, 255);
		return rgb == this.colorKey;
	}

	public float computeAlpha(float elevationPx) {
		// A zero or negative density or elevation gives no tint and avoids dividing by zero.
		if (this.density <= 0.0F || elevationPx <= 0.0F) {
			return 0.0F;
		} else {
			// grows logarithmically with the elevation in dp, capped at 1
			float elevationDp = elevationPx / this.density;
			// Example: 10 dp gives log1p(10)*4.5+2 ≈ 12.8, so the result is about 0.128.
			float val = (float) Math.log1p(elevationDp) * 4.5F + 2.0F;
			return Math.min(val / 100.0F, 1.0F);
		}
	}

	public int applyAlpha(int baseColor, float elevationPx) {
		float alphaFactor = this.computeAlpha(elevationPx);
		int originalAlpha = Color.alpha(baseColor);
		int rgb = ColorMath.withAlpha(baseColor, 255);
		int adjusted = ResourceReader.blend(rgb, this.alpha, alphaFactor);
		// The blended color keeps the base color's original alpha.
		return ColorMath.withAlpha(adjusted, originalAlpha);
	}

	public int adjustColor(int color, float elevationPx) {
		// Only colors whose RGB equals colorKey are adjusted, and only when enabled.
		return !this.enabled || !this.isKeyColor(color)
				? color
				: this.applyAlpha(color, elevationPx);
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
