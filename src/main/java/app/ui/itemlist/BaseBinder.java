package app.ui.itemlist;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Builds and binds the rows of one item class for ItemAdapter; a binder is registered on the
 * adapter under the class of the items it shows.
 */
public abstract class BaseBinder<T, VH extends RecyclerView.ViewHolder> {

    public abstract VH createViewHolder(Context context, ViewGroup parent);

    /**
     * Also called for recycled holders, so it must set every view state it touches.
     */
    public abstract void bind(VH holder, T item);

    /**
     * Payloads come from notifyItemChanged(position, payload); the default ignores them and
     * rebinds the whole row.
     */
    public void bindWithPayloads(VH holder, T item, List<Object> payloads) {
        bind(holder, item);
    }

    /**
     * Only matters when the adapter uses stable ids.
     */
    public long getItemId(T item) {
        return RecyclerView.NO_ID;
    }
}
