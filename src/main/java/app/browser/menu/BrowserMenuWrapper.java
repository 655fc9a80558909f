/*
 * Holds one menu entry's id, icon and title together with an isAdded flag that setAdded can flip;
 * only the id is fixed once built.
 */
package app.browser.menu;

import android.graphics.drawable.Drawable;

public class BrowserMenuWrapper {

    public Drawable icon;
    public String title;
    public boolean isAdded;
    /**
     * Final and set once in the constructor, so it identifies the entry even while icon, title and
     * isAdded change.
     */
    public final int id;

    public BrowserMenuWrapper(int id, Drawable icon, String title, boolean isAdded) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.isAdded = isAdded;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    @Override
    public String toString() {
        return "BrowserMenuWrapper{id=" + id +
                ", title='" + title +
                "', isAdded=" + isAdded + '}';
    }
}
