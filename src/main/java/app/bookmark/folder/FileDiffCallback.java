/*
 * Compares two lists of folder-tree rows or other items for RecyclerView's DiffUtil, matching
 * BookmarkFolderWrapper rows by folder id and any other item by equals. The constructor keeps the
 * list references it is given rather than copying them, so neither list may change while a diff
 * runs.
 */
package app.bookmark.folder;

import androidx.recyclerview.widget.DiffUtil;

import app.util.ObjectUtils;

import java.util.List;

public class FileDiffCallback extends DiffUtil.Callback {

    public final List<?> oldList;
    public final List<?> newList;

    public FileDiffCallback(List<?> oldList,
                            List<?> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition,
                     int newItemPosition) {
        // Neither list may hold null, because equals is called on the old item. Contents count as
        // unchanged only when equals holds.
        var oldItem = oldList.get(oldItemPosition);
        var newItem = newList.get(newItemPosition);

        return oldItem.equals(newItem);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition,
                     int newItemPosition) {
        var oldItem = oldList.get(oldItemPosition);
        var newItem = newList.get(newItemPosition);

        // Rows of different classes are never the same item. This check also keeps the
        // BookmarkFolderWrapper casts below from failing.
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }

        if (oldItem instanceof BookmarkFolderWrapper) {
            return ObjectUtils.areEqual(((BookmarkFolderWrapper) oldItem).getFolder().getId(),
                    ((BookmarkFolderWrapper) newItem).getFolder().getId());
        } else {
            return oldItem.equals(newItem);
        }
    }

    @Override
    public Object getChangePayload(int oldItemPosition,
                    int newItemPosition) {
        var oldItem = oldList.get(oldItemPosition);
        var newItem = newList.get(newItemPosition);

        // Rows of the same class get a fresh non-null payload, so DiffUtil reports a change with a
        // payload rather than a plain change.
        if (oldItem.getClass() != newItem.getClass()) {
            return null;
        }

        return new Object();
    }

}
