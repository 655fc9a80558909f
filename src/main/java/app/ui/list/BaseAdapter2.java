/*
 * Generic RecyclerView adapter that keeps a mutable item list and leaves view creation and binding
 * to subclasses. Mutators edit the list in place and send the matching fine-grained notification,
 * while setItems and setItemsWithDiff swap the whole list reference. Each bind attaches click and
 * long-click handlers that read the listener fields at event time and report the holder's current
 * adapter position.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.PerViewClickListener;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public abstract class BaseAdapter2<T> extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * The adapter edits this list in place and holds it by reference, so a caller that changes it
     * directly must notify the adapter itself.
     */
    public List<T> items;
    public OnItemClickListener clickListener = null;
    public OnItemLongClickListener longClickListener = null;

    public BaseAdapter2(List<T> items) {
        this.items = items;
    }

    /**
     * position may equal the size to append; anything outside 0..size is ignored with no
     * notification.
     */
    public void addItem(int position, T item) {
        if (position < 0 || position > items.size()) {
            return;
        }
        items.add(position, item);
        notifyItemInserted(position);
    }

    public abstract void bindItem(ItemViewHolder holder, T item, int position);

    public List<T> getItems() {
        return items;
    }

    /**
     * An out-of-range position returns null instead of throwing.
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The handlers are replaced on every bind and read the listener fields only when fired, so
        // a listener set after binding still takes effect.
        bindItem(holder, items.get(position), position);
        holder.itemView.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // getAdapterPosition is read at click time, so a row that moved after binding
                // reports where it is now; it can be RecyclerView.NO_POSITION while an update is
                // pending.
                if (clickListener != null) clickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // With no listener the long click is reported as not consumed.
                return longClickListener != null && longClickListener.onItemLongClick(view, holder.getAdapterPosition());
            }
        });
    }

    public abstract View createView(Context context, ViewGroup parent);

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(createView(parent.getContext(), parent));
    }

    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void updateItem(int position, T item) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * callback must compare the list the adapter still holds with newItems; the diff is computed
     * before the swap and runs on the calling thread.
     */
    public void setItemsWithDiff(List<T> newItems, DiffUtil.Callback callback) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
        this.items = newItems;
        result.dispatchUpdatesTo(this);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
