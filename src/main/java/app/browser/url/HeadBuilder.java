package app.browser.url;

/**
 * Opens an HTML document up to the end of its head: doctype, UTF-8, a device-width viewport that
 * does not zoom, the title and whatever extra head markup is given.
 */
public final class HeadBuilder {
    public static final HeadBuilder instance = new HeadBuilder();

    /**
     * Title and extraHead (links, styles) are written as they are.
     */
    public final String build(String title, String extraHead) {
        // A null title is written as the text "null". A null extraHead adds nothing.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">"
                + "<title>" + title + "</title>"
                + (extraHead == null ? "" : extraHead)
                + "</head>";
    }
}
