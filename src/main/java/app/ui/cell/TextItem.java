package app.ui.cell;

/**
 * Text entry holding a page address, a summary and a detail string
 */
public class TextItem implements Shareable {
    public String summary;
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
     * @param summary Secondary descriptive text
     * @param detail Additional detail text
     */
    public TextItem(String url, String summary, String detail) {
        // The argument order differs from the field order: url comes first.
        this.summary = summary;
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
        // getSubtitle returns the url field and getTitle returns the summary.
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
     * Retrieves the summary text
     *
     * @return Current summary string
     */
    @Override
    public String getTitle() {
        return this.summary;
    }

    /**
     * Assigns the summary text
     *
     * @param summary New summary string
     */
    public void setSummary(String summary) {
        this.summary = summary;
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
