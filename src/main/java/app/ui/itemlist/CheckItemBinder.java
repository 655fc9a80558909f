/*
 * Binds a SimpleItem into a CheckItemView. Key and text go to the title and subtitle, and the
 * checked state goes to the checkbox. A disabled item is dimmed to half opacity and disabled as a
 * whole row. Click and long-click events are forwarded, with the holder's adapter position at
 * event time, to the listeners inherited from ItemBinder.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;

public class CheckItemBinder extends ItemBinder<SimpleItem>
{
    public CheckItemBinder() { super(); }

    /**
     * Returns false when no long-click listener is set, so the press is reported as not consumed.
     */
    private boolean dispatchLongClick(ItemViewHolder holder, SimpleItem item, View v)
    {
        return (longClickListener!=null && longClickListener.onItemLongClick(v, holder.getAdapterPosition(), item));
    }

    @Override
    public long getItemId(SimpleItem item)
    {
        return item.getId();
    }

    @Override
    public void bind(final ItemViewHolder holder, final SimpleItem item)
    {
        holder.setText2(CheckItemView.titleId, item.getKey());
        holder.setText2(CheckItemView.subtitleId, item.getText());
        holder.setVisible(CheckItemView.subtitleId, !TextUtils.isEmpty(item.getText()));
        // The checkbox ignores touches, so in this code its state changes only here. A tap reaches
        // the row listener, and the box changes only once the item is updated and bound again.
        holder.setChecked2(CheckItemView.checkId, item.getChecked());

        holder.itemView.setAlpha(item.getDisabled() ? 0.5f : 1f);

        holder.itemView.setEnabled(!item.getDisabled());

        holder.itemView.setOnClickListener(new PerViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                if (clickListener != null)
                    clickListener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });

        // Replaced on every bind so that a recycled row reports its new item rather than the one
        // it showed before.
        holder.itemView.setOnLongClickListener(v -> dispatchLongClick(holder, item, v));
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
    {
        CheckItemView checkItemView = new CheckItemView(context);
        checkItemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(checkItemView);
    }
}
