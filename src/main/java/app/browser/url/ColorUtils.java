/*
 * Reads packed RGB ints, ignoring their alpha byte, to test brightness with weighted channels and
 * to blend two colors channel by channel.
 */
package app.browser.url;

public final class ColorUtils {

    public static final ColorUtils INSTANCE = new ColorUtils();

    public boolean isLightColor(int color) {
        final double r = (color >> 16 & 0xFF) * 0.299;
        final double g = (color >> 8 & 0xFF) * 0.587;
        final double b = (color & 0xFF) * 0.114;

        // The weights sum to 1, so white scores 255 and passes, while gray 128 fails.
        return r + g + b >= 192.0;
    }

    public int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;

        final int r = (int) ((color1 >> 16 & 0xff) * ratio + (color2 >> 16 & 0xff) * inverseRatio) & 0xff;
        final int g = (int) ((color1 >> 8 & 0xff) * ratio + (color2 >> 8 & 0xff) * inverseRatio) & 0xff;
        final int b = (int) ((color1 & 0xff) * ratio + (color2 & 0xff) * inverseRatio) & 0xff;

        // ratio weights color1: 0.25 of red 200 with 40 gives 50 + 30 = 80. Output alpha is always
        // 0xFF.
        return 0xff << 24 | (r << 16) | (g << 8) | b;
    }
}
