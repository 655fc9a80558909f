package app.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.ui.util.ResourceUtils;

public class ThemeDrawables {

    /**
     * Get themed icon or use app default
     * @param dflt app default drawable resource
     * @param name string resource holding the custom drawable name, or 0
     */
    public static Drawable getIcon(Context context, int dflt, int name) {
        // A resource id of 0 means no custom name, so only the default drawable is used.
        String iconId = null;
        if (name != 0) {
            iconId = context.getString(name);
        }
        return getIconOrFallback(context, dflt, iconId);
    }

    /**
     * The themed icon wins. The default resource is used only when the lookup gives null. Returns
     * null if both are absent and dflt is 0.
     */
    public static Drawable getIconOrFallback(Context context, int dflt, String ic_name) {
        Drawable drawable = null;
        if (ic_name != null && !ic_name.isEmpty()) {
            drawable = DrawableCache.getInstance().getDrawable(ic_name);
        }
        if (drawable == null && dflt != 0) {
            drawable = ResourceUtils.getDrawable(context, dflt);
        }
        return drawable;
    }

    public static void setTheme(String dir) {
        DrawableCache.getInstance().setThemeDir(dir);
    }
}
