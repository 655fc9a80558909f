package app.ui.rows;

/**
 * The app's name, version and build channel with a summary line and an icon, shown as the first
 * row of the about page.
 */
public class VersionItem {

    public final String title;
    public final String version;
    public final String channel;
    public final String summary;
    public final int iconRes;

    /**
     * Every field is fixed here. An empty channel or summary is allowed; the binder then leaves
     * out the parentheses or hides the summary line.
     */
    public VersionItem(String title, String version, String channel, String summary, int iconRes) {
        this.title = title;
        this.version = version;
        this.channel = channel;
        this.summary = summary;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getChannel() {
        return channel;
    }

    public String getSummary() {
        return summary;
    }

    public int getIconRes() {
        return iconRes;
    }
}
