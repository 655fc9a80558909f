package app.ui.prefs.model.option;

import android.graphics.drawable.Drawable;

/**
 * One row of a homepage style panel: an id the panel switches on, an icon, and the title and
 * summary the row shows. Rows are made with action(id), slider(id) or toggle(id) ... build().
 */
public abstract class SettingItem {

    public final int id;
    /**
     * Stays null unless a builder sets it.
     */
    public Drawable icon;

    public SettingItem(int id) {
        this.id = id;
    }

    public static ActionItem.Builder action(int id) {
        return new ActionItem.Builder(id);
    }

    public static SliderItem.Builder slider(int id) {
        return new SliderItem.Builder(id);
    }

    public static ValueItem.Builder toggle(int id) {
        return new ValueItem.Builder(id);
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public abstract String getTitle();

    /**
     * Null hides the summary line.
     */
    public abstract String getSummary();
}
