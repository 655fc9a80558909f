/*
 * DiffCallback for lists that mix ToggleItem with other entries. Items of different classes never
 * match. Two ToggleItem entries count as the same item when their ids agree, and as the same
 * content when equals holds over all their fields. Other classes fall back to DiffCallback, and
 * payloads are left to the base class.
 */
package app.ui.rows;

import app.ui.itemlist.DiffCallback;

import java.util.List;

public class ListItemDiff extends DiffCallback {

    public ListItemDiff(List<?> oldItems, List<?> newItems) {
        super(oldItems, newItems);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldItem = oldList.get(oldItemPosition);
        final Object newItem = newList.get(newItemPosition);

        // Entries must be non-null, since getClass is called on both. Checking the class first
        // keeps the ToggleItem cast below from failing.
        if (!oldItem.getClass().equals(newItem.getClass()))
            return false;

        if (oldItem instanceof ToggleItem)
            return oldItem.equals(newItem);

        return super.areContentsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldItem = oldList.get(oldItemPosition);
        final Object newItem = newList.get(newItemPosition);

        if (!oldItem.getClass().equals(newItem.getClass()))
            return false;

        if (oldItem instanceof ToggleItem)
            return ((ToggleItem) oldItem).getId() == ((ToggleItem) newItem).getId();

        return super.areItemsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
