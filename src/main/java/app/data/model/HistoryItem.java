/*
 * Mutable history entry holding an int id, a url, a title, an optional folder, a sort order and
 * two timestamps, built through a chain of constructors that all end in the seven-argument one.
 * The url and title getters turn null into empty strings, while equals, hashCode and toString use
 * the raw fields, which may be null.
 */
package app.data.model;

public class HistoryItem {
    public int id;
    public String url;
    public String title;
    public String folder;
    public int order;
    public long createdAt;
    public long updatedAt;

    public HistoryItem() {
        // Chains through the shorter constructors down to id 0, a null folder, order -1 and zero
        // timestamps.
        this(null, null);
    }

    /**
     * updatedAt comes before createdAt in the parameters, so callers must pass the update time
     * first.
     */
    public HistoryItem(final int id, final String url, final String title, final String folder, final int order, final long updatedAt, final long createdAt) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.folder = folder;
        this.order = order;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public HistoryItem(final String url, final String title) {
        this(url, title, null);
    }

    public HistoryItem(final String url, final String title, final String folder) {
        // Order -1 is the default whenever no order is given.
        this(url, title, folder, -1, 0, 0);
    }

    public HistoryItem(final String url, final String title, final String folder, final int order, final long updatedAt, final long createdAt) {
        this(0, url, title, folder, order, updatedAt, createdAt);
    }

    /**
     * The item keeps order -1, a null folder and zero timestamps from the no-argument constructor.
     */
    public static HistoryItem createBasic(final int id, final String url, final String title) {
        final HistoryItem item = new HistoryItem();
        item.setId(id);
        item.setUrl(url);
        item.setTitle(title);
        return item;
    }

    /**
     * createdAt stays 0; only the update time is set.
     */
    public static HistoryItem createTimed(final int id, final String url, final String title, final long updatedAt) {
        final HistoryItem item = new HistoryItem();
        item.setId(id);
        item.setUrl(url);
        item.setTitle(title);
        item.setUpdatedAt(updatedAt);
        return item;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getFolder() {
        return folder;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public boolean isUrlEmpty() {
        // Reads the raw field, so both null and the empty string count as empty.
        return url == null || url.isEmpty();
    }

    public void setCreatedAt(final long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFolder(final String folder) {
        this.folder = folder;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setOrder(final int order) {
        this.order = order;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setUpdatedAt(final long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match is required, so subclasses never compare equal.
        if (obj == null || HistoryItem.class != obj.getClass()) {
            return false;
        }
        final HistoryItem other = (HistoryItem) obj;
        if (this.id != other.id) {
            return false;
        }
        if (this.order != other.order) {
            return false;
        }
        if (this.createdAt != other.createdAt) {
            return false;
        }
        if (this.updatedAt != other.updatedAt) {
            return false;
        }
        // The raw fields are compared, so a null url and an empty url are unequal even though
        // getUrl returns "" for both.
        if (this.url != null ? !this.url.equals(other.url) : other.url != null) {
            return false;
        }
        if (this.title != null ? !this.title.equals(other.title) : other.title != null) {
            return false;
        }
        return this.folder != null ? this.folder.equals(other.folder) : other.folder == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with a multiplier of 31; each long is folded by
        // XORing its high and low 32 bits.
        int result = this.id;
        result = 31 * result + (this.url != null ? this.url.hashCode() : 0);
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.folder != null ? this.folder.hashCode() : 0);
        result = 31 * result + this.order;
        result = 31 * result + (int) (this.createdAt ^ (this.createdAt >>> 32));
        result = 31 * result + (int) (this.updatedAt ^ (this.updatedAt >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "HistoryItem{" + "id=" + id + ", url='" + url + '\'' + ", title='" + title + '\'' + ", folder='" + folder + '\'' + ", order=" + order + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt
                + '}';
    }
}
