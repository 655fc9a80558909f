package app.ui.cell;

import android.view.View;

/**
 * Callback for taps on items
 */
public interface ItemClickListener {
    /**
     * Called when an item is tapped
     *
     * @param view Clicked view
     * @param item Menu action type
     * @param label Item label
     * @param entry The tapped item
     */
    void onItemClick(View view, SelectionActionCallback.SelectionMenuItem item, CharSequence label, LabeledItem entry);
}
