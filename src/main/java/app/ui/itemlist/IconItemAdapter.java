/*
 * Binds an IconItem into an IconItemView that has two tap targets. Row taps go to the inherited
 * clickListener. Icon taps and long presses go to clickListener2 and longClickListener2, which are
 * set through setIconClickListener and setIconLongClickListener. Key and text fill the title and
 * subtitle, and the subtitle is hidden when the text is null or empty. A disabled item dims and
 * disables the row. Every listener is read when its event happens, so listeners can be set after
 * rows are bound.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;

public class IconItemAdapter extends ItemBinder<IconItem>
{
    /**
     * Kept apart from the inherited listeners so that icon taps and row taps can go to different
     * handlers. Both are null until set.
     */
    public IconItemClickListener clickListener2;
    public IconItemLongClickListener longClickListener2;

    @Override public long getItemId(IconItem item)
    {
        return item.getId();
    }

    @Override public void bind(final ItemViewHolder holder, final IconItem item)
    {
        holder.setText2(IconItemView.titleId, item.getKey());
        holder.setText2(IconItemView.subtitleId, item.getText());
        holder.setVisible(IconItemView.subtitleId, !TextUtils.isEmpty(item.getText()));

        // The cast holds because createViewHolder builds an IconItemView, whose iconId child is an
        // ImageView.
        ImageView iconView = (ImageView) holder.findView(IconItemView.iconId);
        iconView.setImageDrawable(item.getIcon());
        // The label gives the icon its accessibility description, since the image itself has no
        // text.
        iconView.setContentDescription(item.getLabel());
        iconView.setEnabled(item.isChecked());
        iconView.setAlpha(item.getDisabled() || item.isChecked() ? 1f : 0.5f);

        iconView.setOnClickListener(new PerViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                if (clickListener2 != null)
                    clickListener2.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });

        // Returns false when no listener is set, so the icon does not consume the long press.
        iconView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override public boolean onLongClick(View v)
            {
                if (longClickListener2 != null)
                    return longClickListener2.onItemLongClick(v, holder.getAdapterPosition(), item);
                else return false;
            }
        });

        // The row's alpha multiplies with the icon's own alpha, so in a disabled row at 0.5 the
        // icon shows at no more than half opacity.
        holder.itemView.setAlpha(item.getDisabled() ? 0.5f : 1f);

        holder.itemView.setEnabled(!item.getDisabled());

        holder.itemView.setOnClickListener(new PerViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                if (clickListener != null)
                    clickListener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });
    }

    @Override public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
    {
        IconItemView iconItemView = new IconItemView(context);
        iconItemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(iconItemView);
    }

    public void setIconClickListener(IconItemClickListener l)
    {
        clickListener2 = l;
    }

    public void setIconLongClickListener(IconItemLongClickListener l)
    {
        longClickListener2 = l;
    }

    public interface IconItemClickListener
    {
        void onItemClick(View v, int pos, IconItem item);
    }

    public interface IconItemLongClickListener
    {
        boolean onItemLongClick(View v, int pos, IconItem item);
    }
}
