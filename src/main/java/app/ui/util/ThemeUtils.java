/*
 * Resolves theme attributes to raw data or resource ids, reads string-array items with an
 * empty-string fallback, checks arrays for empty entries, tints drawables and reports night mode
 * from the configuration.
 */
package app.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

public class ThemeUtils {

    public static int resolveThemeData(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        // Passing true follows attribute references through to the final value.
        boolean success = theme.resolveAttribute(resId, typedValue, true);
        if (success) {
            return typedValue.data;
        }

        // 0 also stands for an unresolved attribute, so a real value of 0, such as a transparent
        // color, can't be told apart from a failure.
        return 0;
    }


    public static int resolveThemeResourceId(Context context, int resId) {
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        boolean success = theme.resolveAttribute(resId, typedValue, true);

        if (success) {
            return typedValue.resourceId;
        } else {
            return -1;
        }
    }


    public static String getStringArrayItem(Context context, int arrayResourceId, int index) {
        String[] strings = null;

        try {
            strings = context.getResources().getStringArray(arrayResourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getStringOrEmpty(strings, index);
    }


    public static String getStringOrEmpty(String[] strings, int index) {
        if (strings != null && index >= 0 && index < strings.length) {
            return strings[index];
        }
        return "";
    }


    public static boolean hasEmptyEntry(String[] strings, int expectedCount) {
        if (strings == null || strings.length < expectedCount) {
            return true;
        }
        // Only the first expectedCount entries are checked. With expectedCount 2, {"a", ""} gives
        // true and {"a", "b", ""} gives false.
        for (int n = 0; n < expectedCount; n++) {
            if (TextUtils.isEmpty(strings[n])) {
                return true;
            }
        }
        return false;
    }


    public static Drawable tint(final Drawable drawable, int color) {
        if (drawable != null) {
            // The filter is set on the drawable passed in, which is also returned for chaining.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    public static boolean isDarkMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The mask keeps only the night bits of uiMode, so the other bits, such as the device
        // type, don't affect the result.
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
