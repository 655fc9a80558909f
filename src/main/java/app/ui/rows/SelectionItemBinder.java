/*
 * Fills a StackedTextView row from a SelectionItem by looking up two string array entries by
 * index, and marks the row activated from its checked flag.
 */
package app.ui.rows;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.StackedTextView;
import app.ui.list.ItemViewHolder;
import app.ui.util.ThemeUtils;

import mark.viz.gp.R;

/**
 * Summary row for a SelectionItem: the chosen mode as title and the chosen colour as subtitle;
 * the checked flag marks the row activated.
 */
public class SelectionItemBinder extends ItemBinder<SelectionItem> {

    @Override
    public void bind(ItemViewHolder holder, SelectionItem item) {
        super.bindBase(holder, item);
        Context context = holder.getContext();
        // The item id is the index into the first array and the count the index into the second,
        // so both must lie inside their arrays.
        holder.setText2(StackedTextView.titleId, ThemeUtils.getStringArrayItem(context, R.array.array0008, item.getId()));
        holder.setText2(StackedTextView.subtitleId, ThemeUtils.getStringArrayItem(context, R.array.array000a, item.getCount()));
        // Set on every bind so a recycled view never keeps the activated state of the row it
        // showed before.
        holder.itemView.setActivated(item.isChecked());
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        StackedTextView view = new StackedTextView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }
}
