package app.ui.cell;

import app.copilot.CopilotThread;
import app.util.ObjectUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares lists of Copilot threads for RecyclerView updates
 *
 * Uses thread ID, timestamp, name and preview for change detection
 */
public class EntryDiffCallback extends DiffUtil.Callback {
    // The previous list contents
    public final List<?> oldItems;
    // The updated list contents
    public final List<?> newItems;

    /**
     * Creates a diff utility for the given old and new lists
     *
     * @param oldList The previous list contents
     * @param newList The updated list contents
     */
    public EntryDiffCallback(List<?> oldList, List<?> newList) {
        this.oldItems = oldList;
        this.newItems = newList;
    }

    /**
     * Checks whether two items have the same displayed content
     *
     * @param oldPos Old list position
     * @param newPos New list position
     * @return True if content is unchanged
     */
    @Override
    public boolean areContentsTheSame(int oldPos, int newPos) {
        Object o1 = oldItems.get(oldPos);
        Object o2 = newItems.get(newPos);

        // Items of different classes are never treated as unchanged, which also keeps the casts
        // below valid.
        if (o1.getClass() != o2.getClass()) return false;

        if (o1 instanceof CopilotThread) {
            CopilotThread n1 = (CopilotThread) o1;
            CopilotThread n2 = (CopilotThread) o2;
            // Content counts as unchanged only when the update time, name and preview all match;
            // any other field change is not redrawn.
            return n1.getUpdatedAt() == n2.getUpdatedAt() &&
                    ObjectUtils.areEqual(n1.getName(), n2.getName()) &&
                    ObjectUtils.areEqual(n1.getPreview(), n2.getPreview());
        }

        return oldItems.get(oldPos).equals(newItems.get(newPos));
    }

    /**
     * Checks if two items represent the same entity
     *
     * @param oldPos Old list position
     * @param newPos New list position
     * @return True if items have the same ID
     */
    @Override
    public boolean areItemsTheSame(int oldPos, int newPos) {
        Object o1 = oldItems.get(oldPos);
        Object o2 = newItems.get(newPos);

        if (o1.getClass() != o2.getClass()) return false;

        if (o1 instanceof CopilotThread) {
            CopilotThread n1 = (CopilotThread) o1;
            CopilotThread n2 = (CopilotThread) o2;
            // Identity is the thread id alone, so a renamed thread is treated as changed in place
            // rather than moved.
            return ObjectUtils.areEqual(n1.getId(), n2.getId());
        }

        // Non-thread items fall back to equals for identity.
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

        // Any same-class change gets a fresh token that is not a Boolean, so EntryBinder falls
        // back to its default payload bind.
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
