/*
 * Mutable bookmark record: a URL and a title filed under a folder id, with a sort order and
 * creation and update times. Equality and hashing cover all seven fields.
 */
package app.bookmark;

import app.ui.util.StringUtils;
import app.util.ObjectUtils;

public class BookmarkItem {
    public String id;
    public String url;
    public String title;
    /**
     * Defaults to the empty string, which BookmarkFolder.isEmptyId treats as the empty folder id.
     */
    public String folderId = "";
    public int order;
    public long createdAt;
    public long updatedAt;

    public BookmarkItem() {
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getUrl() {
        return url;
    }

    public void setCreatedAt(final long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFolderId(final String folderId) {
        this.folderId = folderId;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setOrder(final int order) {
        this.order = order;
    }

    /**
     * Whitespace is stripped only here; assigning the public field directly keeps the raw text.
     */
    public void setTitle(final String title) {
        this.title = StringUtils.stripWhitespace(title);
    }

    public void setUpdatedAt(final long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // An exact class match is required, so subclasses never compare equal.
        if (obj == null || BookmarkItem.class != obj.getClass()) {
            return false;
        }
        final BookmarkItem other = (BookmarkItem) obj;
        return order == other.order && createdAt == other.createdAt && updatedAt == other.updatedAt && ObjectUtils.areEqual(id, other.id) && ObjectUtils.areEqual(url, other.url) && ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(folderId, other.folderId);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal items get equal hashes.
        return ObjectUtils.hash(id, url, title, folderId, order, createdAt, updatedAt);
    }

    @Override
    public String toString() {
        return "BookmarkItem{" + "id='" + id + '\'' + ", url='" + url + '\'' + ", title='" + title + '\'' + ", folderId='" + folderId + '\'' + ", order=" + order + ", createdAt=" + createdAt + ", updatedAt="
                + updatedAt + '}';
    }
}
