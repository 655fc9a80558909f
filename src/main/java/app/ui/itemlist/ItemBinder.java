/*
 * Base class for the binders in this package, holding the row click and long-click listeners that
 * subclasses forward events to. Either listener may be null: a null click listener means taps are
 * dropped, and a null long-click listener means long presses are reported as not consumed. The
 * one-argument constructor sets the click listener up front, and the setters can replace either
 * listener at any time.
 */
package app.ui.itemlist;

import android.view.View;

import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;

public abstract class ItemBinder<T> extends BaseBinder<T, ItemViewHolder>
{
    public ItemClickListener<T> clickListener;
    public ItemLongClickListener<T> longClickListener;

    public ItemBinder()
    {
        this(null);
    }

    public ItemBinder(ItemClickListener<T> clickListener)
    {
        super();
        this.clickListener = clickListener;
    }

    public void setClickListener(ItemClickListener<T> l)
    {
        this.clickListener = l;
    }

    public void setLongClickListener(ItemLongClickListener<T> l)
    {
        this.longClickListener = l;
    }

    /**
     * Attaches the row's click and long-click handlers; the listeners are read at click time, so
     * setting them after binding still takes effect.
     */
    public void bindBase(final ItemViewHolder holder, final T item)
    {
        holder.itemView.setOnClickListener(new PerViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                if (clickListener != null)
                    clickListener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override public boolean onLongClick(View v)
            {
                // The position comes from getAdapterPosition at press time, and it can be
                // RecyclerView.NO_POSITION if the row is no longer bound to a position.
                return (longClickListener!=null && longClickListener.onItemLongClick(v, holder.getAdapterPosition(), item));
            }
        });
    }
}
