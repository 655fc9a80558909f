/*
 * DiffUtil callback for two lists of strings, in which items match by equals and any matching pair
 * counts as unchanged in content.
 */
package app.ui.list;

import java.util.List;

import androidx.recyclerview.widget.DiffUtil;

public class ItemDiffCallback extends DiffUtil.Callback {

    public final List<String> oldItems;
    public final List<String> newItems;

    public ItemDiffCallback(List<String> oldItems, List<String> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public boolean areContentsTheSame(int oldPos, int newPos) {
        return true;
    }

    @Override
    public boolean areItemsTheSame(int oldPos, int newPos) {
        // Equal strings are the same item, so an item whose text changes shows up as a removal
        // plus an insertion rather than a change.
        return oldItems.get(oldPos).equals(newItems.get(newPos));
    }

    @Override
    public Object getChangePayload(int oldPos, int newPos) {
        return new Object();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }
}
