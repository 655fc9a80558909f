package app.webview.action;

/**
 * An entry of the text-selection menu: type 0 adds an item, 1 hides the platform item with the
 * same title, 2 takes over the click of that platform item.
 */
public class ActionItem {
    public final int id;
    public final String title;
    /**
     * Expected to be 0, 1 or 2 as the class comment describes; the value is not checked here.
     */
    public final int type;

    /**
     * A plain added item, type 0.
     */
    public ActionItem(int id, String title) {
        this(id, title, 0);
    }

    public ActionItem(int id, String title, int type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
