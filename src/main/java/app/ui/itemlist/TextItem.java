/*
 * A KeyedItem whose key is the display text, adding an id, an optional icon and a disabled flag.
 * Equality and hashing cover the key, id and disabled, but not the icon.
 */
package app.ui.itemlist;

import android.graphics.drawable.Drawable;

public class TextItem extends KeyedItem
{
    public int id;
    public Drawable icon;
    public boolean disabled;

    public TextItem(int id, String text, Drawable icon)
    {
        this(id, text, icon, false);
    }

    public TextItem(int id, String text, Drawable icon, boolean disabled)
    {
        super(text);

        this.id = id;
        this.icon = icon;
        this.disabled = disabled;
    }

    public Drawable getIcon()
    {
        return this.icon;
    }

    public int getId()
    {
        return this.id;
    }

    public boolean isDisabled()
    {
        return this.disabled;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || TextItem.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TextItem textItem = (TextItem) o;
        return id == textItem.id && disabled == textItem.disabled;
    }

    @Override
    public int hashCode()
    {
        // Standard multiply-by-31 combine. For example, key "a" (hash 97), id 3 and disabled true
        // give (97*31+3)*31+1 = 93311.
        int result = super.hashCode();
        result = 31 * result + id;
        result = 31 * result + (disabled ? 1:0);
        return result;
    }
}
