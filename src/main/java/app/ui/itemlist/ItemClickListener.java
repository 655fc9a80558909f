/*
 * Receives a row tap with the view, its adapter position and the bound item.
 */
package app.ui.itemlist;

import android.view.View;

public interface ItemClickListener<T>
{
    void onItemClick(View v, int pos, T item);
}
