/*
 * Tells a list differ whether old and new rows match, for font size, color and link items. Rows of
 * different classes never match. Font size and color rows match in both identity and content when
 * their int values are equal. Link rows are the same item when LinkItem.equals holds over title,
 * url and secure, while content compares titles only; every other type falls back to DiffCallback.
 */
package app.ui.adapters;

import app.ui.itemlist.DiffCallback;
import app.util.ObjectUtils;

import java.util.List;

public class LinkDiffCallback extends DiffCallback {

    public LinkDiffCallback(List<?> oldList, List<?> newList) {
        super(oldList, newList);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        // Checking the class first keeps the casts below valid, because newItem always has
        // oldItem's class past this line.
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        if (oldItem instanceof FontSizeItem) {
            return ((FontSizeItem) oldItem).getValue() == ((FontSizeItem) newItem).getValue();
        } else if (oldItem instanceof ColorIndexItem) {
            return ((ColorIndexItem) oldItem).getValue() == ((ColorIndexItem) newItem).getValue();
        } else if (oldItem instanceof LinkItem) {
            return ((LinkItem) newItem).equals((LinkItem) oldItem);
        }
        return super.areItemsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        if (oldItem instanceof LinkItem) {
            // ObjectUtils.areEqual is used here as in LinkItem.equals, where two null titles count
            // as equal.
            return ObjectUtils.areEqual(
                    ((LinkItem)oldItem).getTitle(), 
                    ((LinkItem)newItem).getTitle());
        } else if (oldItem instanceof FontSizeItem) {
            return ((FontSizeItem) oldItem).getValue() == ((FontSizeItem) newItem).getValue();
        } else if (oldItem instanceof ColorIndexItem) {
            return ((ColorIndexItem) oldItem).getValue() == ((ColorIndexItem) newItem).getValue();
        }
        return super.areContentsTheSame(oldItemPosition, newItemPosition);
    }
}
