package app.browser.items;

import android.graphics.drawable.Drawable;

/**
 * One cell of the browser menu grid: icon and title, a state line (subtitle) and the enabled,
 * checked and visible flags the dialog sets from the current page.
 */
public class MenuInfo {
    /**
     * id and icon never change. The title, subtitle, checked and visible fields are set again as
     * the dialog refreshes from the current page.
     */
    public final int id;
    public final Drawable icon;
    public String title;
    public String subtitle;
    public boolean enabled;
    public boolean checked;
    /**
     * Items are visible by default. Only placeholder() and setVisible hide one.
     */
    public boolean visible = true;

    public MenuInfo(int id, Drawable icon, String title, boolean enabled, boolean checked) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.enabled = enabled;
        this.checked = checked;
    }

    /**
     * An empty cell that pads the last page of the grid.
     */
    public static MenuInfo placeholder() {
        // A placeholder has id 0, no icon or title, and is disabled. Because visible is false, the
        // adapter shows it as an empty slot.
        MenuInfo item = new MenuInfo(0, null, null, false, false);
        item.visible = false;
        return item;
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
