/*
 * Callback for a long press on a row, given the view, position and item.
 */
package app.ui.rows;

import android.view.View;

public interface ItemLongClickListener<T> {

    boolean onItemLongClick(View target, int position, T item);
}
