/*
 * Pairs a drawable resource ID with an optional loaded drawable for one download's icon; without a
 * drawable, the entry is a placeholder and the resource icon is shown.
 */
package app.download;

import android.graphics.drawable.Drawable;

public class FileIconState {

    public final int iconRes;
    public Drawable drawable;

    public FileIconState() {
        this(0);
    }

    public FileIconState(int iconRes) {
        this.iconRes = iconRes;
    }

    public FileIconState(int iconRes, Drawable drawable) {
        this.iconRes = iconRes;
        this.drawable = drawable;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public boolean hasDrawable() {
        return drawable != null;
    }
}
