package app.ui.cell;

import app.util.ObjectUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares lists of labeled items for RecyclerView updates
 *
 * Uses label and key for change detection
 */
public class LabeledDiffCallback extends DiffUtil.Callback {
    // The dataset containing the previous set of items
    public final List<?> oldItems;
    // The dataset containing the new set of items
    public final List<?> newItems;

    /**
     * Creates a diff utility for the given old and new lists
     *
     * @param oldList The previous list contents
     * @param newList The updated list contents
     */
    public LabeledDiffCallback(List<?> oldList, List<?> newList) {
        this.oldItems = oldList;
        this.newItems = newList;
    }

    /**
     * Checks whether two items have the same displayed content
     *
     * @param oldPos Old list position
     * @param newPos New list position
     * @return True if labels do not differ
     */
    @Override
    public boolean areContentsTheSame(int oldPos, int newPos) {
        Object o1 = oldItems.get(oldPos);
        Object o2 = newItems.get(newPos);

        // Different classes never compare as same or unchanged, which keeps the casts safe.
        if (o1.getClass() != o2.getClass()) return false;

        if (o1 instanceof LabeledItem) {
            LabeledItem n1 = (LabeledItem) o1;
            LabeledItem n2 = (LabeledItem) o2;
            // Only labels are compared, so two items with the same label and different keys still
            // count as unchanged content.
            return ObjectUtils.areEqual(n1.getLabel(), n2.getLabel());
        }

        return oldItems.get(oldPos).equals(newItems.get(newPos));
    }

    /**
     * Checks if two items represent the same entity
     *
     * @param oldPos Old list position
     * @param newPos New list position
     * @return True if keys match
     */
    @Override
    public boolean areItemsTheSame(int oldPos, int newPos) {
        Object o1 = oldItems.get(oldPos);
        Object o2 = newItems.get(newPos);

        if (o1.getClass() != o2.getClass()) return false;

        if (o1 instanceof LabeledItem) {
            LabeledItem n1 = (LabeledItem) o1;
            LabeledItem n2 = (LabeledItem) o2;
            // Identity is the key alone; null keys are equal to each other.
            return ObjectUtils.areEqual(n1.getKey(), n2.getKey());
        }

        return o1.equals(o2);
    }

    /**
     * Returns a change payload token
     *
     * @param oldPos Old list position
     * @param newPos New list position
     * @return Null if the item classes differ, else a non-null token
     */
    @Override
    public Object getChangePayload(int oldPos, int newPos) {
        Object o1 = oldItems.get(oldPos);
        Object o2 = newItems.get(newPos);

        if (o1.getClass() != o2.getClass()) return null;

        // A new token for any same-class change, so binders can skip a full rebind.
        return new Object();
    }

    /**
     * Returns the size of the new list
     *
     * @return Size of the updated list
     */
    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    /**
     * Returns the size of the old list
     *
     * @return Size of the previous list
     */
    @Override
    public int getOldListSize() {
        return oldItems.size();
    }
}
