/*
 * Mutable folder record holding an id, a title, a parent folder id, a sort order and creation and
 * update times. Factories stamp new folders with the current time, and equality covers all six
 * fields. The empty string is the empty id, as isEmptyId tests; folders from create and
 * createWithId get an empty parent id and order 0.
 */
package app.bookmark;

import app.ui.util.StringUtils;
import app.util.ObjectUtils;

import java.util.UUID;

public class BookmarkFolder {
    /**
     * Shared instance with an empty id and title, a null parent id and zero numbers. empty() hands
     * out this same object, so writing its public fields changes it for every holder.
     */
    public static final BookmarkFolder EMPTY = new BookmarkFolder("", null, "", 0, 0, 0);
    public String id;
    public String title;
    /**
     * Defaults to the empty string for folders built with the no-argument constructor.
     * getFolderSubtree calls equals on this value.
     */
    public String parentFolderId = "";
    public int order;
    public long createdAt;
    public long updatedAt;

    public BookmarkFolder() {
    }

    public BookmarkFolder(final String id, final String title, final String parentFolderId, final int order, final long createdAt, final long updatedAt) {
        this.id = id;
        this.title = title;
        this.parentFolderId = parentFolderId;
        this.order = order;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Only the empty string counts as empty; null returns false.
     */
    public static boolean isEmptyId(final String id) {
        return "".equals(id);
    }

    /**
     * Each call gets a fresh random UUID string as its id.
     */
    public static BookmarkFolder create(final String title) {
        return createWithId(UUID.randomUUID().toString(), title);
    }

    public static BookmarkFolder createWithId(final String id, final String title) {
        return createWithParent(id, title, "");
    }

    public static BookmarkFolder createWithParent(final String id, final String title, final String parentId) {
        // Times are whole seconds (milliseconds divided by 1000), and a new folder's update time
        // equals its creation time.
        final long createdAt = System.currentTimeMillis() / 1000;
        return new BookmarkFolder(id, title, parentId, 0, createdAt, createdAt);
    }

    /**
     * Returns null for null input; otherwise builds a new object from the getters, so later field
     * changes on either object don't affect the other.
     */
    public static BookmarkFolder copyOf(final BookmarkFolder f) {
        if (f == null) return null;
        return new BookmarkFolder(f.getId(), f.getTitle(), f.getParentFolderId(), f.getOrder(), f.getCreatedAt(), f.getUpdatedAt());
    }

    public static BookmarkFolder empty() {
        return EMPTY;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public String getTitle() {
        return title;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setCreatedAt(final long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setOrder(final int order) {
        this.order = order;
    }

    public void setParentFolderId(final String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    /**
     * Strips whitespace through StringUtils; the constructors and direct field writes store the
     * title unchanged.
     */
    public void setTitle(final String title) {
        this.title = StringUtils.stripWhitespace(title);
    }

    public void setUpdatedAt(final long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(final Object obj) {
        // Requires the exact class, so an instance of a subclass never equals a BookmarkFolder.
        if (this == obj) return true;
        if (obj == null || BookmarkFolder.class != obj.getClass()) {
            return false;
        }
        final BookmarkFolder other = (BookmarkFolder) obj;
        return order == other.order && createdAt == other.createdAt && updatedAt == other.updatedAt && ObjectUtils.areEqual(id, other.id) && ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(parentFolderId, other.parentFolderId);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps equal folders on equal
        // hashes.
        return ObjectUtils.hash(id, title, parentFolderId, order, createdAt, updatedAt);
    }

    @Override
    public String toString() {
        return "BookmarkFolder{" + "id='" + id + '\'' + ", title='" + title + '\'' + ", parentFolderId='" + parentFolderId + '\'' + ", order=" + order + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt
                + '}';
    }
}
