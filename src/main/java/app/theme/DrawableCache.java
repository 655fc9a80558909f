package app.theme;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;

import androidx.collection.LruCache;

import java.io.File;

import app.util2.BitmapUtils;

public class DrawableCache {
    public static DrawableCache instance = null;
    public final LruCache<String, Drawable.ConstantState> drawableCache = new LruCache<>(32);
    public String themeDir = null;

    /**
     * Returns null when the path is null, empty or missing, or when decoding fails. Otherwise the
     * bitmap is requested at 96 by 96.
     */
    public static Drawable decodeThumbnail(String path) {
        if (path == null || path.isEmpty() || !(new File(path)).exists()) {
            // doesn't exist
            return null;
        }
        // decode thumbnail
        Bitmap bmp = BitmapUtils.decodeSampledBitmap(path, 96, 96);
        if (bmp != null) {
            // create drawable
            return new BitmapDrawable(null, bmp);
        } else {
            // failed to decode icon
            return null;
        }
    }

    /**
     * Created on first call, then shared by every caller, so the theme dir set through it applies
     * app-wide.
     */
    public static DrawableCache getInstance() {
        if (instance == null) {
            instance = new DrawableCache();
        }
        return instance;
    }

    public DrawableCache() {

    }

    /**
     * Returns null if either part is empty. For example, theme "/skins/dark" and name "ic_add"
     * give "/skins/dark/ic_add.png".
     */
    public final String buildIconPath(String theme, String name) {
        if (theme == null || theme.isEmpty() || name == null || name.isEmpty()) {
            return null;
        } else {
            return theme + File.separator + name + ".png";
        }
    }

    public void setThemeDir(String dir) {
        if (themeDir == null ? dir != null : !themeDir.equals(dir)) {
            drawableCache.evictAll();
        }
        themeDir = dir;
    }

    /**
     * Get themed icon by name; only names starting with 'ic_' are looked up.
     * @param name icon resource name
     * @return cached or decoded drawable, or null
     */
    public Drawable getDrawable(String name) {
        // With no theme dir every lookup returns null, so callers fall back to their default
        // resource.
        if (themeDir == null || themeDir.isEmpty()) {
            // return null when no custom theme dir
            return null;
        }

        Drawable drawable = null;
        // Names without the "ic_" prefix are never looked up and yield null.
        if (name != null && name.startsWith("ic_")) {
            // get icon from cache
            Drawable.ConstantState state = this.drawableCache.get(name);
            if (state != null) {
                // create theme icon
                drawable = state.newDrawable();
            } else {
                // load from file;
                drawable = decodeThumbnail(buildIconPath(themeDir, name));
            }
        }

        boolean container = drawable instanceof DrawableContainer;
        if (drawable != null) {
            // save icon to cache
            Drawable.ConstantState state = drawable.getConstantState();
            if (state != null) {
                this.drawableCache.put(name, state);
            }

            // For containers, the caller gets a fresh instance built from the state rather than
            // the one whose state was just cached.
            if (container) {
                // copy decoded drawable
                state = drawable.getConstantState();
                if (state != null) {
                    drawable = state.newDrawable();
                }
            }
        }

        return drawable;
    }
}
