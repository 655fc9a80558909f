package app.theme.source;

/**
 * An installed icon skin: its folder name, the title shown for it, and when it was installed.
 */
public class ThemeInfo {
    public final String name;
    public final String title;
    public final long timestamp;

    /**
     * Nothing is checked; null name or title is stored as given.
     */
    public ThemeInfo(String name, String title, long timestamp) {
        this.name = name;
        this.title = title;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
