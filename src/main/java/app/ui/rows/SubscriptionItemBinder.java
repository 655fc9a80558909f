package app.ui.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.filter.model.Subscription;
import app.ui.itemlist.CheckableItemView;
import app.ui.itemlist.ItemBinder;
import app.ui.list.ItemViewHolder;
import app.util2.TimeFormat;

/**
 * Subscription row: title (the address while no title is known), address with the time of the
 * last download, and a check box showing whether the list is used. Clicks go to the listeners.
 */
public class SubscriptionItemBinder extends ItemBinder<Subscription> {

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        RelativeLayout view = new CheckableItemView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    @Override
    public void bind(ItemViewHolder holder, Subscription item) {
        bindBase(holder, item);
        // A null or empty title falls back to the url, so the first line shows the address until a
        // title is known.
        holder.setText2(CheckableItemView.titleId, TextUtils.isEmpty(item.getTitle()) ? item.getUrl() : item.getTitle());
        String subtitle = item.getUrl();
        // A time of 0 or less is treated as no download yet, and the subtitle is then the url
        // alone.
        if (item.getLastUpdated() > 0) {
            subtitle += "\n" + TimeFormat.formatTimeAgo(holder.getContext(), item.getLastUpdated());
        }
        holder.setText2(CheckableItemView.subtitleId, subtitle);
        // Always visible, since the subtitle holds at least the url.
        holder.setVisible(CheckableItemView.subtitleId, true);
        holder.setChecked2(CheckableItemView.checkboxId, item.isEnabled());
    }
}
