/*
 * DiffCallback for lists holding SelectionItem entries among others. Any two SelectionItem entries
 * count as the same item whatever their ids, and equals decides whether their contents match. For
 * such pairs getChangePayload returns a bit mask of the fields that differ. Other classes fall
 * back to DiffCallback.
 */
package app.ui.rows;

import app.ui.itemlist.DiffCallback;

import java.util.List;

public class SelectionItemDiff extends DiffCallback {

    public SelectionItemDiff(List<?> oldItems, List<?> newItems) {
        super(oldItems, newItems);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldItem = oldList.get(oldItemPosition);
        final Object newItem = newList.get(newItemPosition);

        if (!oldItem.getClass().equals(newItem.getClass()))
            return false;

        if (oldItem instanceof SelectionItem)
            return oldItem.equals(newItem);

        return super.areContentsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final Object oldItem = oldList.get(oldItemPosition);
        final Object newItem = newList.get(newItemPosition);

        if (!oldItem.getClass().equals(newItem.getClass()))
            return false;

        // The id is not compared here, so an id difference reaches getChangePayload as bit 1.
        if (oldItem instanceof SelectionItem)
            return true;

        return super.areItemsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        final Object oldItem = oldList.get(oldItemPosition);
        final Object newItem = newList.get(newItemPosition);
        final int CHANGE_ID = 1;
        final int CHANGE_CHECKED = 2;
        final int CHANGE_COUNT = 4;
        // If either side is not a SelectionItem, the base payload is used.
        if (!(oldItem instanceof SelectionItem) || !(newItem instanceof SelectionItem))
            return super.getChangePayload(oldItemPosition, newItemPosition);
        else {
            SelectionItem oldSelectionItem = (SelectionItem) oldItem;
            SelectionItem newSelectionItem = (SelectionItem) newItem;
            // Example: if checked and count both differ, the result is 2 | 4 = 6; if only checked
            // flips, it is 2.
            int res = 0;
            if (oldSelectionItem.getId() != newSelectionItem.getId())
                res |= CHANGE_ID;
            if (oldSelectionItem.isChecked() != newSelectionItem.isChecked())
                res |= CHANGE_CHECKED;
            if (oldSelectionItem.getCount() != newSelectionItem.getCount())
                res |= CHANGE_COUNT;
            // When all three fields differ, the result is null instead of 7, which RecyclerView
            // treats as a full rebind.
            if (res == (CHANGE_ID | CHANGE_CHECKED | CHANGE_COUNT))
                return null;
            return res;
        }
    }
}
