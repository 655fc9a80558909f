/*
 * Orders bookmark entries for a list: immutable entries come before mutable ones, then folders
 * before bookmarks, then the order set by sortMode within each group.
 */
package app.bookmark.list;

import java.util.Comparator;

import app.util2.CaseInsensitiveComparator;

public class BookmarkComparator implements Comparator<BookmarkEntry> {
    public int sortMode;

    public BookmarkComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    public static BookmarkComparator create(int sortMode) {
        return new BookmarkComparator(sortMode);
    }

    @Override
    public int compare(BookmarkEntry one, BookmarkEntry two) {
        // A negative result puts one first, so an immutable entry, or a folder, wins against its
        // counterpart before sortMode is consulted.
        if (one.isImmutable() != two.isImmutable()) {
            return !one.isImmutable() ? 1 : -1;
        } else if (one.isFolder() != two.isFolder()) {
            return !one.isFolder() ? 1 : -1;
        } else {
            // Mode 2 compares names ignoring case. Mode 1 reverses sortOrder: orders 3 and 5 give
            // 5 - 3 = 2, so 5 comes first. Any other mode gives 3 - 5 = -2, so 3 comes first.
            switch (sortMode) {
                case 2: // by name
                    return CaseInsensitiveComparator.compareIgnoreCase(one.getName(), two.getName());
                case 1: // descending
                    return two.getSortOrder() - one.getSortOrder();
                default: // ascending
                    return one.getSortOrder() - two.getSortOrder();
            }
        }
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * Returns true only when the mode actually changed, which lets a caller skip resorting when it
     * did not.
     */
    public boolean updateSortMode(int sortMode) {
        if (this.sortMode != sortMode) {
            this.sortMode = sortMode;
            return true;
        }
        return false;
    }
}
