/*
 * Wraps exactly one BookmarkFolder or BookmarkItem for display in the bookmark list. Two mutable
 * fields are set after construction: whether the row is immutable and how many items a folder
 * holds. The accessors for id, name and sort order read whichever side is set. Equality and the
 * hash use only the wrapped folder and item.
 */
package app.bookmark.list;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;

import app.util.ObjectUtils;

public class BookmarkEntry {
    /**
     * Each constructor sets one of these and leaves the other null; isFolder and the adapter
     * branch on which one is non-null.
     */
    public final BookmarkFolder folder;
    public final BookmarkItem item;

    /**
     * These default to false and 0 and take no part in equals or hashCode, so two entries for the
     * same folder stay equal even with different counts.
     */
    public boolean immutable;
    public int itemCount;

    public BookmarkEntry(BookmarkFolder folder) {
        this.folder = folder;
        this.item = null;
    }

    public BookmarkEntry(BookmarkItem item) {
        this.folder = null;
        this.item = item;
    }

    public BookmarkFolder getFolder() {
        return folder;
    }

    public BookmarkItem getItem() {
        return item;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getId() {
        // Null when both are null.
        return folder != null ? folder.getId() : item != null ? item.getId() : null;
    }

    public int getSortOrder() {
        // An entry with neither side set sorts as order 0.
        return folder != null ? folder.getOrder() : item != null ? item.getOrder() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || BookmarkEntry.class != obj.getClass()) {
            return false;
        }

        BookmarkEntry data = (BookmarkEntry) obj;
        return ObjectUtils.areEqual(item, data.item) && ObjectUtils.areEqual(folder, data.folder);
    }

    public String getName() {
        return folder != null ? folder.getTitle() : item != null ? item.getTitle() : null;
    }

    public boolean isFolder() {
        return folder != null;
    }

    public boolean isImmutable() {
        return immutable;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(item, folder);
    }

    public void setItemCount(int count) {
        itemCount = count;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    @Override
    public String toString() {
        // The label reads BookmarkData, not the class name.
        return "BookmarkData{" +
                "bookmarkItem=" + item +
                ", bookmarkFolder=" + folder +
                ", isImmutable=" + immutable +
                '}';
    }
}
