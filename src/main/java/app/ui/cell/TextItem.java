package app.ui.cell;

/**
 * Text entry holding a page address, a page title and a detail string
 */
public class TextItem implements Shareable {
    public String title;
    public String url;
    public String detail;

    /**
     * Default constructor
     */
    public TextItem() {}

    /**
     * Builds an entry with the given fields
     *
     * @param url    Page address
     * @param title  Page title
     * @param detail Additional detail text
     */
    public TextItem(String url, String title, String detail) {
        // The argument order differs from the field order: url comes first.
        this.title = title;
        this.url = url;
        this.detail = detail;
    }

    /**
     * Gets the subtitle
     *
     * @return The page address
     */
    @Override
    public String getSubtitle() {
        return this.url;
    }

    /**
     * Accesses the detail string
     *
     * @return Detail string
     */
    public String getDetail() {
        return this.detail;
    }

    /**
     * Accesses the page address
     *
     * @return Page address
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Updates the detail value
     *
     * @param detail New detail string
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Retrieves the page title
     *
     * @return Current page title
     */
    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Assigns the page title
     *
     * @param title New page title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Modifies the page address
     *
     * @param url New page address
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
