package app.download.core;

/**
 * Holds the engine's {@link DownloadComponents}, set once when the engine starts.
 */
public class ComponentRegistry {

    public static volatile DownloadComponents components;

    public static DownloadComponents getComponents() {
        return components;
    }

    public static void setComponents(DownloadComponents value) {
        components = value;
    }
}
