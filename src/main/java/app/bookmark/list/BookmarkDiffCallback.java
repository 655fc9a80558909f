/*
 * Tells DiffUtil how an old and a new list of rows relate, so RecyclerView animates only real
 * changes. The lists are untyped: BookmarkEntry elements get field-based checks, and any other
 * element falls back to equals. Identity rests on kind and id; content rests on kind, URL, name
 * and item count.
 */
package app.bookmark.list;

import androidx.recyclerview.widget.DiffUtil;

import app.util.ObjectUtils;

import java.util.List;

public class BookmarkDiffCallback extends DiffUtil.Callback {
    public final List<?> oldItems;
    public final List<?> newItems;

    public BookmarkDiffCallback(List<?> oldItems, List<?> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldItems.get(oldItemPosition);
        Object newItem = newItems.get(newItemPosition);

        // Elements must be non-null, since getClass is called on both. Elements of different
        // classes never count as the same content.
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }

        if (oldItem instanceof BookmarkEntry) {
            BookmarkEntry oldEntry = (BookmarkEntry) oldItem;
            BookmarkEntry newEntry = (BookmarkEntry) newItem;

            // A folder and a bookmark never match. For two bookmarks the URLs must also match, and
            // then name and item count decide.
            if (oldEntry.isFolder() != newEntry.isFolder()) {
                return false;
            }

            // if they're bookmarks, check if same url
            if (!oldEntry.isFolder() && !ObjectUtils.areEqual(oldEntry.getItem().getUrl(), newEntry.getItem().getUrl())) {
                return false;
            }

            return ObjectUtils.areEqual(oldEntry.getName(), newEntry.getName())
                    && oldEntry.getItemCount() == newEntry.getItemCount();
        }

        return oldItem.equals(newItem);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldItems.get(oldItemPosition);
        Object newItem = newItems.get(newItemPosition);

        // DiffUtil asks this first, and calls areContentsTheSame only for pairs reported true
        // here.
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }

        if (oldItem instanceof BookmarkEntry) {
            BookmarkEntry oldEntry = (BookmarkEntry) oldItem;
            BookmarkEntry newEntry = (BookmarkEntry) newItem;

            if (oldEntry.isFolder() != newEntry.isFolder()) {
                return false;
            }

            // Identity check: same kind and same id, so renamed entries still count
            // as the same item.
            return ObjectUtils.areEqual(oldEntry.getId(), newEntry.getId());
        }

        // Non-bookmark rows have no id, so equality serves as their identity as well.
        return oldItem.equals(newItem);
    }
}
