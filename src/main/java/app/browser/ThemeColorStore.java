package app.browser;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme colours read from pages, kept per URL for the life of the process; 0 marks a page whose
 * colour is still being read.
 */
public class ThemeColorStore {
    public final Map<String, Integer> colors = new HashMap<>();

    public void setColor(String url, int color) {
        colors.put(url, color);
    }

    public int getColor(String url, int defaultColor) {
        Integer color = colors.get(url);
        return color == null ? defaultColor : color;
    }

    /**
     * This is also true for the 0 placeholder of a page still being read, so callers can tell a
     * pending read from a page never seen.
     */
    public boolean hasColor(String url) {
        return colors.containsKey(url);
    }
}
