/*
 * Tints a drawable by setting a color filter, with SRC_IN as the default blend mode; a null
 * drawable is ignored.
 */
package app.ui.util;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Utilities for {@link Drawable}.
 */
public class DrawableUtils {

    public static void setTint(Drawable drawable, int color) {
        setTintMode(drawable, color, PorterDuff.Mode.SRC_IN);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setTintMode(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (drawable == null) {
            return;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        // From API 29 the filter object is built explicitly, because the color-and-mode overload
        // is deprecated there.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
        } else {
            drawable.setColorFilter(color, mode);
        }
    }

}
