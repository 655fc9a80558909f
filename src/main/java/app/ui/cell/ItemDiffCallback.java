/*
 * Tells DiffUtil how two snapshots of a mixed list differ, so an adapter can update only the rows
 * that changed. Each check first requires both entries to have exactly the same runtime class. It
 * then applies a rule for Shareable, then one for SelectableItem, and otherwise falls back to
 * equals. Because Shareable is tested first, an entry that implements both interfaces is judged
 * only by its title. Both lists are kept by reference, so they must not change while DiffUtil
 * runs.
 */
package app.ui.cell;

import androidx.recyclerview.widget.DiffUtil;

import app.util.ObjectUtils;

import java.util.List;

public class ItemDiffCallback extends DiffUtil.Callback {

    public final List<?> oldItems;
    public final List<?> newItems;

    public ItemDiffCallback(List<?> oldItems, List<?> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    // Size of the first list.
    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    // Size of the second list.
    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    // Compares titles, and for selectable entries also the selection state.
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object previous = oldItems.get(oldItemPosition);
        Object next = newItems.get(newItemPosition);

        // Entries must be non-null, because getClass on a null entry throws NullPointerException.
        // Entries of different classes never count as the same content.
        if (previous.getClass() != next.getClass()) {
            return false;
        }

        if (previous instanceof Shareable && next instanceof Shareable) {
            Shareable left = (Shareable) previous;
            Shareable right = (Shareable) next;
            return ObjectUtils.areEqual(left.getTitle(), right.getTitle());
        }

        if (previous instanceof SelectableItem && next instanceof SelectableItem) {
            SelectableItem left = (SelectableItem) previous;
            SelectableItem right = (SelectableItem) next;
            return left.getSelected() == right.getSelected()
                    && ObjectUtils.areEqual(left.getItem().getName(), right.getItem().getName());
        }

        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }

    // Share entries of the same class always match; selectable entries match by key.
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object previous = oldItems.get(oldItemPosition);
        Object next = newItems.get(newItemPosition);

        if (previous.getClass() != next.getClass()) {
            return false;
        }

        if (previous instanceof Shareable && next instanceof Shareable) {
            // Any two share entries of one class count as the same item, so a title change shows
            // up as an update of that row rather than as a removal plus an insert.
            return true;
        }

        if (previous instanceof SelectableItem && next instanceof SelectableItem) {
            SelectableItem left = (SelectableItem) previous;
            SelectableItem right = (SelectableItem) next;
            return ObjectUtils.areEqual(left.getItem().getId(), right.getItem().getId());
        }

        return previous.equals(next);
    }

    // Any non-null payload for entries of the same class.
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Object previous = oldItems.get(oldItemPosition);
        Object next = newItems.get(newItemPosition);

        if (previous.getClass() != next.getClass()) {
            return null;
        }

        // A fresh Object marks the change as partial, so DiffUtil dispatches the change with this
        // payload instead of with null. Entries of different classes get null.
        return new Object();
    }

}
