/*
 * Diff rules for the script list: FolderListItem rows are the same item when their scripts share
 * an id. They are unchanged only when the row flag and the script's enabled, auto-update, name and
 * version all match. Other row types fall back to DiffCallback.
 */
package app.script.list;

import app.script.model.ScriptMeta;
import app.ui.itemlist.DiffCallback;
import app.util.ObjectUtils;

import java.util.List;

public class SortOrder extends DiffCallback {

    public SortOrder(List<?> oldList, List<?> newList) {
        super(oldList, newList);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldType = oldList.get(oldItemPosition);
        Object newType = newList.get(newItemPosition);
        if (oldType.getClass() != newType.getClass()) {
            return false;
        }

        if (oldType instanceof FolderListItem) {
            // The row flag drives the whole row's enabled state and alpha in ScriptItemBinder, so
            // a change here must trigger a rebind.
            if (((FolderListItem) oldType).isEnabled() != ((FolderListItem) newType).isEnabled()) {
                return false;
            }

            ScriptMeta oldItem = ((FolderListItem) oldType).getScript();
            ScriptMeta newItem = ((FolderListItem) newType).getScript();
            // These are the script fields the binder draws (checkbox, alpha, title, subtitle); a
            // change in any other field does not rebind the row.
            return  (oldItem.isEnabled() == newItem.isEnabled()) &&
                    (oldItem.isAutoUpdate() == newItem.isAutoUpdate()) &&
                    (ObjectUtils.areEqual(oldItem.getName(), newItem.getName())) &&
                    (ObjectUtils.areEqual(oldItem.getVersion(), newItem.getVersion()));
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

        if (oldType instanceof FolderListItem) {
            ScriptMeta oldItem = ((FolderListItem) oldType).getScript();
            ScriptMeta newItem = ((FolderListItem) newType).getScript();
            // A renamed script with the same id counts as the same row, so it is updated in place
            // rather than removed and reinserted.
            return oldItem.getId() == newItem.getId();
        } else {
            return super.areItemsTheSame(oldItemPosition, newItemPosition);
        }
    }
}
