/*
 * Keeps a two-state settings row: the checked flag decides which of two title and summary pairs
 * the row reports, and the nested Builder writes each field straight into one item that build
 * hands back.
 */
package app.ui.prefs.model.option;

import android.graphics.drawable.Drawable;

/**
 * An on/off row; tapping flips it. Title and summary each have an on and an off text.
 */
public class ValueItem extends SettingItem {

    /**
     * Read on every getTitle and getSummary call, so flipping it with setChecked switches both
     * texts at once without rebuilding the item.
     */
    public boolean checked;
    public String checkedTitle;
    public String checkedSummary;
    public String uncheckedTitle;
    public String uncheckedSummary;

    public ValueItem(int id) {
        super(id);
    }

    @Override
    public String getTitle() {
        return checked ? checkedTitle : uncheckedTitle;
    }

    @Override
    public String getSummary() {
        return checked ? checkedSummary : uncheckedSummary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public static class Builder {
        /**
         * Each setter writes into this one instance, so build returns the same object every time
         * and later builder calls still change an item already handed out.
         */
        public final ValueItem item;

        public Builder(int id) {
            item = new ValueItem(id);
        }

        public Builder checkedText(String title, String summary) {
            item.checkedTitle = title;
            item.checkedSummary = summary;
            return this;
        }

        public Builder uncheckedText(String title, String summary) {
            item.uncheckedTitle = title;
            item.uncheckedSummary = summary;
            return this;
        }

        public Builder checked(boolean checked) {
            item.checked = checked;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public ValueItem build() {
            return item;
        }
    }
}
