/*
 * Binds TagOption rows to full-width StackedTextView items, showing the option name as the title
 * with the subtitle hidden.
 */
package app.filter.tags;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.itemlist.StackedTextView;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import app.ui.itemlist.ItemBinder;

import mark.viz.gp.R;

public class TagOptionAdapter extends ItemBinder<TagOption> {

    @Override
    public void bind(ItemViewHolder holder, TagOption item) {
        super.bindBase(holder, item);

        // The name is shown as is, unlike PathEntryAdapter, which formats names through
        // getDisplayUrl. This binder does not show the match/exclude or user/default state.
        holder.setText2(StackedTextView.titleId, item.getName());
        holder.setVisible(StackedTextView.subtitleId, false);
        ViewUtils.setBackground(holder.itemView, ResourceUtils.getDrawable(holder.getContext(), R.drawable.draw000f));
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout host = new StackedTextView(context);
        host.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new ItemViewHolder(host);
    }
}
