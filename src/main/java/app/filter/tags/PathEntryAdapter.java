/*
 * Binds PathEntry rows to list items. createViewHolder builds a full-width StackedTextView, and
 * bind fills its title from the entry name while hiding the subtitle.
 */
package app.filter.tags;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.url.UrlUtils;
import app.ui.itemlist.StackedTextView;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import app.ui.itemlist.ItemBinder;

import mark.viz.gp.R;

public class PathEntryAdapter extends ItemBinder<PathEntry> {

    @Override
    public void bind(ItemViewHolder holder, PathEntry item) {
        super.bindBase(holder, item);

        TextView title = holder.findView(StackedTextView.titleId);
        // The entry name, not the resolved path, is what passes through getDisplayUrl for display.
        title.setText(UrlUtils.INSTANCE.getDisplayUrl(item.getName()));
        // dim entries whose local file is missing
        title.setAlpha(item.isFile() ? 1f : 0.5f);
        holder.setVisible(StackedTextView.subtitleId, false);
        // The background drawable is set again on every bind, so a recycled view gets the same
        // background as a new one.
        ViewUtils.setBackground(holder.itemView, ResourceUtils.getDrawable(holder.getContext(), R.drawable.draw000f));
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout host = new StackedTextView(context);
        host.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new ItemViewHolder(host);
    }

}
