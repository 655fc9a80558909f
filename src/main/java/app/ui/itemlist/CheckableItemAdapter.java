/*
 * Binds CheckableItem values into rows built from CheckableItemView. It copies the key, state
 * text, check state and disabled look into the child views found by that view's static ids. Clicks
 * and long clicks on the whole row go to the listeners held by the ItemBinder parent, with the
 * row's current adapter position.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.cache.PerViewClickListener;

import app.ui.list.ItemViewHolder;

public class CheckableItemAdapter extends ItemBinder<CheckableItem> {

    public CheckableItemAdapter(ItemClickListener<CheckableItem> clickListener) {
        super(clickListener);
    }

    public CheckableItemAdapter() {}

    private boolean dispatchLongClick(ItemViewHolder holder, CheckableItem item, View view) {
        if (this.longClickListener != null) {
            // The position is read when the event fires, so a row that has moved since binding
            // still reports where it is now.
            return longClickListener.onItemLongClick(view, holder.getAdapterPosition(), item);
        }
        // With no listener set, returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public long getItemId(CheckableItem item) {
        return item.getId();
    }

    @Override
    public void bind(final ItemViewHolder holder, final CheckableItem item) {
        holder.setText2(CheckableItemView.titleId, item.getKey());
        holder.setText2(CheckableItemView.subtitleId, item.getText());
        // The subtitle is hidden for null or empty text, e.g. a checkable item built without any
        // texts.
        holder.setVisible(CheckableItemView.subtitleId, !TextUtils.isEmpty(item.getText()));
        holder.setChecked2(CheckableItemView.checkboxId, item.getChecked());
        // Disabled items are dimmed to half opacity on all three children, and the row itself is
        // disabled below.
        holder.findView(CheckableItemView.titleId).setAlpha(item.getDisabled() ? 0.5f : 1f);
        holder.findView(CheckableItemView.subtitleId).setAlpha(item.getDisabled() ? 0.5f : 1f);
        holder.findView(CheckableItemView.checkboxId).setAlpha(item.getDisabled() ? 0.5f : 1f);
        holder.itemView.setEnabled(!item.getDisabled());

        // Listeners are set again on every bind because a recycled holder would otherwise still
        // capture the previous item.
        holder.itemView.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(v, holder.getAdapterPosition(), item);
                }
            }
        });

        holder.itemView.setOnLongClickListener(view -> dispatchLongClick(holder, item, view));
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        RelativeLayout view = new CheckableItemView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }
}
