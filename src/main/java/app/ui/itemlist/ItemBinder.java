package app.ui.itemlist;

import app.ui.base.BaseBinder;
import app.ui.list.ItemViewHolder;

/**
 * Holds the row click and long-click listeners for subclasses; both may be null, and binders check
 * for that at click time.
 */
public abstract class ItemBinder<T extends KeyedItem> extends BaseBinder<T, ItemViewHolder>
{
    public ItemClickListener<T> clickListener;
    public ItemLongClickListener<T> longClickListener;

    public ItemBinder()
    {
        // The no-argument form starts with no click listener.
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
}
