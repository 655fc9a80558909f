/*
 * Binds a ListItem into a StackedTextView row. The key fills the title, and the text fills a
 * subtitle that is hidden when the text is null or empty. createViewHolder builds the row once,
 * while bind runs every time the row is reused, so bind resets every visual state (background,
 * alpha, enabled) and replaces both listeners. Clicks and long clicks go to the clickListener and
 * longClickListener inherited from ItemBinder, which are read when the event happens.
 */
package app.ui.itemlist;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class ActionItemAdapter extends ItemBinder<ListItem>
{
    public ActionItemAdapter() { super(); }
    public ActionItemAdapter(ItemClickListener<ListItem> clickListener) { super(clickListener); }

    @Override
    public long getItemId(ListItem item) { return item.getId(); }

    @Override
    public void bind(final ItemViewHolder holder, final ListItem item)
    {
        int id1 = StackedTextView.titleId, id2 = StackedTextView.subtitleId;

        holder.setText2(id1, item.getKey());
        holder.setText2(id2, item.getText());
        holder.setVisible(id2, !TextUtils.isEmpty(item.getText()));

        // Both branches set a background because rows are recycled: a row that was highlighted for
        // one item must get the normal drawable back when it is rebound to another.
        ViewUtils.setBackground(holder.itemView, item.getHighlighted() ?
                new ColorDrawable(ResourceUtils.getColor(holder.getContext(), R.color.color000f)) :
                ResourceUtils.getDrawable(holder.getContext(), R.drawable.draw000f));

        // Dimming the two text views rather than the whole row keeps the background at full
        // opacity for a disabled item.
        holder.findView(id1).setAlpha(item.getDisabled() ? 0.5f : 1f);

        holder.findView(id2).setAlpha(item.getDisabled() ? 0.5f : 1f);

        holder.itemView.setEnabled(!item.getDisabled());

        holder.itemView.setOnClickListener(new PerViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                if (clickListener != null)
                    clickListener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });

        // Returns false when no listener is set, so the long press is not consumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override public boolean onLongClick(View v)
            {
                return (longClickListener!=null && longClickListener.onItemLongClick(v, holder.getAdapterPosition(), item));
            }
        });
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
    {
        StackedTextView containerView = new StackedTextView(context);
        containerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(containerView);
    }
}
