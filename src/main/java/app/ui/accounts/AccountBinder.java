package app.ui.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.password.PasswordEntry;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.StackedTextView;
import app.ui.list.ItemViewHolder;
import app.ui.list.SelectionManager;
import app.ui.util.ResourceUtils;

import mark.viz.gp.R;

/**
 * Binds a saved password entry to a StackedTextView row: the user name as title, the site url
 * as an optional subtitle. With a selection manager set, selected rows get a flat highlight.
 */
public class AccountBinder extends ItemBinder<PasswordEntry> {

    public SelectionManager selection;

    /**
     * Null turns the selection highlight off.
     */
    public void setSelectionStore(SelectionManager selection) {
        this.selection = selection;
    }

    @Override
    public void bind(ItemViewHolder holder, PasswordEntry item) {
        super.bindBase(holder, item);
        holder.setText2(StackedTextView.titleId, item.getUsername());
        holder.setText2(StackedTextView.subtitleId, item.getUrl());
        // The subtitle is hidden when the url is null or empty.
        holder.setVisible(StackedTextView.subtitleId, !TextUtils.isEmpty(item.getUrl()));

        // Recycled rows get the normal background back, so no stale highlight stays.
        if (selection != null && selection.isSelected(holder.getAdapterPosition())) {
            holder.itemView.setBackgroundColor(ResourceUtils.getColor(holder.getContext(), R.color.color0012));
        } else {
            holder.itemView.setBackgroundResource(R.drawable.draw000f);
        }
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        StackedTextView view = new StackedTextView(context);
        // Full width so the row and its background span the list.
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }
}
