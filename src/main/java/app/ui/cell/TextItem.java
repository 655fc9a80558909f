package app.ui.cell;

/**
 * Text entry holding a title, a summary and a detail string
 */
public class TextItem implements Shareable {
    public String summary;
    public String title;
    public String detail;

    /**
     * Default constructor
     */
    public TextItem() {}

    /**
     * Builds an entry with the given fields
     *
     * @param title  Primary title text
     * @param summary Secondary descriptive text
     * @param detail Additional detail text
     */
    public TextItem(String title, String summary, String detail) {
        // The argument order differs from the field order: title comes first.
        this.summary = summary;
        this.title = title;
        this.detail = detail;
    }

    /**
     * Gets the subtitle
     *
     * @return The title string
     */
    @Override
    public String getSubtitle() {
        // getSubtitle returns the title field and getTitle returns the summary; callers through
        // Shareable get them swapped.
        return this.title;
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
     * Accesses the display title
     *
     * @return Title string
     */
    public String getTitle2() {
        return this.title;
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
     * Modifies the display title
     *
     * @param title New title string
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
