/*
 * Tells a list diff which rows of the tag filter screen are the same entry and whether their shown
 * data changed. Rows of different classes never match. TagOption and PathEntry rows match by name
 * and count as unchanged only when equals holds, and every other row type is left to the base
 * DiffCallback.
 */
package app.filter.tags;

import app.ui.itemlist.DiffCallback;
import app.util.ObjectUtils;

import java.util.List;

public class RowDiffCallback extends DiffCallback {

    public RowDiffCallback(List<?> oldList, List<?> newList) {
        super(oldList, newList);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldType = oldList.get(oldItemPosition);
        Object newType = newList.get(newItemPosition);
        // The class check comes first so the casts below can assume both rows share one type.
        if (oldType.getClass() != newType.getClass()) {
            return false;
        }

        if (oldType instanceof TagOption) {
            return oldType.equals(newType);
        } else if (oldType instanceof PathEntry) {
            return oldType.equals(newType);
        } else {
            return super.areContentsTheSame(oldItemPosition, newItemPosition);
        }
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldType = oldList.get(oldItemPosition);
        Object newType = newList.get(newItemPosition);
        if (oldType.getClass() != newType.getClass()) {
            return false;
        }

        String oldName;
        String newName;
        if (oldType instanceof TagOption) {
            oldName = ((TagOption) oldType).getName();
            newName = ((TagOption) newType).getName();
        } else if (oldType instanceof PathEntry) {
            oldName = ((PathEntry) oldType).getName();
            newName = ((PathEntry) newType).getName();
        } else {
            return super.areItemsTheSame(oldItemPosition, newItemPosition);
        }

        // The same name means the same row even if other fields differ; areContentsTheSame then
        // decides whether the row is rebound.
        return ObjectUtils.areEqual(oldName, newName);
    }
}
