/*
 * A standalone RecyclerView.Adapter over a List of FlagItem that renders each item in a
 * CheckableItemView with the same rules as FlagItemBinder. It keeps the caller's list by
 * reference, so changes to that list appear only after the caller notifies the adapter; setItems
 * swaps in a new list and triggers a full refresh. Clicks go to a single FlagItemClickListener,
 * which receives the item currently at the clicked position. getItem and positionOfId offer
 * bounds-checked and id-based lookup into the same list.
 */
package app.ui.itemlist;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;

import java.util.List;

public class FlagItemListAdapter extends RecyclerView.Adapter<ItemViewHolder>
{
    public List<FlagItem> items;
    public FlagItemClickListener itemClickListener;

    public FlagItemListAdapter(List<FlagItem> items)
    {
        this.items = items;
    }

    /**
     * Returns null for any position outside 0 to size minus 1, such as NO_POSITION (-1), instead
     * of throwing.
     */
    public FlagItem getItem(int position)
    {
        if (position >= 0 && position < items.size())
            return items.get(position);
        else
            return null;
    }

    /**
     * Linear scan that returns the first match. With ids 4, 7, 7, a lookup of 7 gives 1 and a
     * lookup of 9 gives -1.
     */
    public int positionOfId(int id)
    {
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position)
    {
        FlagItem item = items.get(position);
        holder.setText2(CheckableItemView.titleId, item.getKey());
        holder.setText2(CheckableItemView.subtitleId, item.getSubtitle());
        holder.setVisible(CheckableItemView.subtitleId, !TextUtils.isEmpty(item.getSubtitle()));

        holder.setChecked2(CheckableItemView.checkboxId, item.isExpanded() && item.isChecked());
        holder.setVisible(CheckableItemView.checkboxId, item.isExpanded());

        holder.itemView.setAlpha(item.isEnabled() ? 1f : 0.5f);
        holder.itemView.setEnabled(item.isEnabled());

        holder.itemView.setOnClickListener(new PerViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                if (itemClickListener == null)
                    return;
                // The position is read at click time and the item is fetched again from items, so
                // a click after the list changed reports whatever is now at that position.
                // NO_POSITION, which RecyclerView returns while the row is not bound to a
                // position, is dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                FlagItem item = FlagItemListAdapter.this.items.get(pos);
                itemClickListener.onItemClick(v, pos, item);
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        CheckableItemView checkItemView = new CheckableItemView(parent.getContext());
        checkItemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(checkItemView);
    }

    public void setItemClickListener(FlagItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(List<FlagItem> items)
    {
        this.items = items;
        // Full refresh, since the adapter knows nothing about which positions changed.
        notifyDataSetChanged();
    }

    @Override public int getItemCount()
    {
        return items.size();
    }

    @Override public long getItemId(int position)
    {
        return items.get(position).getId();
    }

    public interface FlagItemClickListener
    {
        void onItemClick(View v, int pos, FlagItem item);
    }
}
