package net.evravia.taerra.mod.tile;

/// The gray map style, computed from the colour server-side rendering gave the
/// pixel.
///
/// Land goes gray from the original colour's own luminance; anywhere that reads
/// as water, the blue dominant over red and green, blends toward a fixed
/// blue-gray tone.
public final class GrayStyle {
	private GrayStyle() {}

	/// The styled colour for `argb`; fully transparent pixels are returned unchanged.
	public static int apply(final int argb) {
		int alpha = argb >>> 24;
		if (alpha == 0)
			return argb;
		double r = (argb >> 16 & 0xff) / 255.0;
		double g = (argb >> 8 & 0xff) / 255.0;
		double b = (argb & 0xff) / 255.0;
		// Rec. 709 luma weights.
		double luma = 0.2126 * r + 0.7152 * g + 0.0722 * b;
		// Water weight: pure blue (0, 0, 1) gives 1.5 − 0.45 = 1.05, clamped to 1; any neutral
		// gray gives −0.45, clamped to 0.
		double water = Math.clamp(1.5 * (b - 0.5 * r - 0.5 * g) - 0.45, 0.0, 1.0);
		double a = alpha / 255.0;
		// The tone is laid at opacity `water` over the pixel; dividing by outAlpha below keeps the
		// colours straight, not premultiplied.
		double outAlpha = water + a * (1 - water);
		double outR = (0.27 * water + Math.min(1.0, luma * 0.431 + 0.118) * a * (1 - water)) / outAlpha;
		double outG = (0.36 * water + Math.min(1.0, luma * 0.435 + 0.118) * a * (1 - water)) / outAlpha;
		double outB = (0.50 * water + Math.min(1.0, luma * 0.443 + 0.122) * a * (1 - water)) / outAlpha;
		return (int) Math.round(outAlpha * 255) << 24
			| (int) Math.round(outR * 255) << 16
			| (int) Math.round(outG * 255) << 8
			| (int) Math.round(outB * 255);
	}
}
