/*
 * Holds an icon and a text label for one list row.
 */
package app.bookmark.folder;

import android.graphics.drawable.Drawable;

import app.util.ObjectUtils;

public class IconEntry {

    public final Drawable icon;
    public final String text;

    public IconEntry(Drawable icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only an exact IconEntry matches. Equality and hashCode use text alone, so two entries
        // with the same text but different icons are equal.
        if ((o == null) || (IconEntry.class != o.getClass())) {
            return false;
        }

        var that = (IconEntry) o;
        return ObjectUtils.areEqual(text, that.text);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(text);
    }

}
