/*
 * Binds a FlagItem into a CheckableItemView, doing the same binding as FlagItemListAdapter but as
 * an ItemBinder. The checkbox is shown only for expanded items, and it is forced to unchecked
 * while hidden. Only clicks are forwarded; no long-click listener is installed here.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;

public class FlagItemBinder extends ItemBinder<FlagItem>
{
    @Override
    public long getItemId(FlagItem item)
    {
        return item.getId();
    }

    @Override
    public void bind(final ItemViewHolder holder, final FlagItem item)
    {
        holder.setText2(CheckableItemView.titleId, item.getKey());
        holder.setText2(CheckableItemView.subtitleId, item.getSubtitle());
        holder.setVisible(CheckableItemView.subtitleId, !TextUtils.isEmpty(item.getSubtitle()));

        // Requiring isExpanded keeps a hidden box unchecked, so a recycled row never carries a
        // stale tick into an item that has no checkbox.
        holder.setChecked2(CheckableItemView.checkboxId, item.isExpanded() && item.isChecked());
        holder.setVisible(CheckableItemView.checkboxId, item.isExpanded());

        // Dims the whole row to half opacity for a disabled item, and disabling the view stops
        // taps from reaching the click listener.
        holder.itemView.setAlpha(item.isEnabled() ? 1f : 0.5f);
        holder.itemView.setEnabled(item.isEnabled());

        holder.itemView.setOnClickListener(new PerViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                if (clickListener != null)
                    clickListener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
    {
        CheckableItemView checkItemView = new CheckableItemView(context);
        checkItemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(checkItemView);
    }
}
