/*
 * A settings row with a title and a summary. Its Builder fills in the title, summary and inherited
 * icon field. setSummary can change the summary after the row is built.
 */
package app.ui.prefs.model.option;

import android.graphics.drawable.Drawable;

/**
 * A row that opens something when tapped; its summary usually shows the current choice.
 */
public class ActionItem extends SettingItem {

    public String title;
    public String summary;

    public ActionItem(int id) {
        super(id);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Each setter writes straight into one ActionItem and returns the builder. build returns that
     * same instance, so building twice gives the same object.
     */
    public static class Builder {
        public final ActionItem item;

        public Builder(int id) {
            item = new ActionItem(id);
        }

        public Builder title(String title) {
            item.title = title;
            return this;
        }

        public Builder summary(String summary) {
            item.summary = summary;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public ActionItem build() {
            return item;
        }
    }
}
