/*
 * Model for a row with a title, an optional subtitle, a checked state and a dimmed flag, keyed by
 * an integer id. ListItemDiff matches rows by id and compares contents with equals, which covers
 * all five fields and compares the strings in a null-tolerant way. All fields are public, but only
 * checked has a setter.
 */
package app.ui.rows;

import app.util.ObjectUtils;

public class ToggleItem {

    public int id;
    public String title;
    public String subtitle;
    public boolean dimmed;
    public boolean checked;

    public ToggleItem(int id, String title, String subtitle, boolean checked, boolean dimmed) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.dimmed = dimmed;
    }

    public int getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changing an item that the old list also holds changes both sides of a diff at once, so
     * ListItemDiff sees no content change.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact class, so subclass instances are never equal to a ToggleItem.
        if (o == null || ToggleItem.class != o.getClass())
            return false;
        ToggleItem other = (ToggleItem) o;
        return id == other.id
                && dimmed == other.dimmed
                && checked == other.checked
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(subtitle, other.subtitle);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(id, title, subtitle, dimmed, checked);
    }
}
