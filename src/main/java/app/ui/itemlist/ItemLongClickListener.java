/*
 * Receives a row long press; returning true marks it consumed.
 */
package app.ui.itemlist;

import android.view.View;

public interface ItemLongClickListener<T>
{
    boolean onItemLongClick(View v, int pos, T item);
}
