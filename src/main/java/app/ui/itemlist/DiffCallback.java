package app.ui.itemlist;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares two list snapshots by position; both lists must stay unchanged while a diff runs, and
 * every element must be non-null because equals and getClass are called on it.
 */
public class DiffCallback extends DiffUtil.Callback {

    public final List<?> oldList;
    public final List<?> newList;

    public DiffCallback(List<?> oldList, List<?> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    // Items match when they are equal
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Equality here includes every field a subclass compares, so a ListItem whose text changes
        // is not the same item.
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    // Contents match when the classes match and, for list items, the ids match
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);

        // Differing classes never match, which also guards the casts below, since each branch
        // casts newItem to oldItem's class.
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        } else if (oldItem instanceof ListItem) {
            // Only ids are compared, so two items with the same id count as matching even when key
            // or text differ.
            return ((ListItem) oldItem).getId() == ((ListItem) newItem).getId();
        } else if (oldItem instanceof TextItem) {
            return ((TextItem) oldItem).getId() == ((TextItem) newItem).getId();
        } else if (oldItem instanceof FlagItem) {
            return ((FlagItem) oldItem).getId() == ((FlagItem) newItem).getId();
        } else if (oldItem instanceof TextItem2) { // All TextItem2 are identical
            return true;
        } else {
            // Any other type falls back to equals, so its equals decides the result.
            return oldItem.equals(newItem);
        }
    }

    // Size of the old list
    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    // Size of the new list
    @Override
    public int getNewListSize() {
        return newList.size();
    }

    // Change payload: none when the classes differ
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);

        // A null payload is returned only when the classes differ; otherwise a fresh object is
        // returned each time, carrying no data.
        if (oldItem.getClass() != newItem.getClass()) {
            return null;
        } else {
            return new Object();
        }
    }
}
