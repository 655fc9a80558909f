/*
 * A ListItem that also holds a Drawable icon, a label used as the icon's content description, and
 * a checked flag. Equality adds icon and label to ListItem's own equality and leaves checked out,
 * so two items that differ only in checked compare equal and hash alike.
 */
package app.ui.itemlist;

import android.graphics.drawable.Drawable;

import java.util.Objects;

public class IconItem extends ListItem
{
    public boolean checked;
    public Drawable icon;
    public String label;

    public IconItem(int id, String text, String dataName, Drawable icon, String label, boolean checked)
    {
        this(id, text, dataName, icon, label, checked, false);
    }

    public IconItem(int id, String text, String dataName, Drawable icon, String label, boolean checked, boolean disabled)
    {
        super(id, text, dataName, disabled);

        this.icon = icon;
        this.label = label;
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || IconItem.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        IconItem iconItem = (IconItem) o;
        // Drawable does not override equals, so icons match only when they are the same instance.
        return Objects.equals(icon, iconItem.icon) && Objects.equals(label, iconItem.label);
    }

    public String getLabel()
    {
        return label;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), icon, label);
    }

    public boolean isChecked()
    {
        return checked;
    }
}
