/*
 * Binds TabController items to TabItemView rows of a fixed height. Each row gets a title with
 * fallbacks, bold styling for incognito tabs, the favicon or a shared tinted icon, and a close
 * view. A close click reports the row's current adapter position to CloseListener, and a
 * touch-down on the icon reports the holder to TouchListener; the adapter itself removes nothing.
 * moveItem only notifies RecyclerView of a move in the list it was given.
 */
package app.findbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tabs2.TabController;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.theme.ThemeDrawables;
import app.tabs5.TabItemView;
import app.ui.theme.TextStyles;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.util2.SizeFormatter;

import java.util.List;

import mark.viz.gp.R;

public class TabListAdapter extends BaseAdapter2<TabController> {

    public interface CloseListener {
        void onTabClosed(int position);
    }

    public interface TouchListener {
        void onHolderTouched(RecyclerView.ViewHolder holder);
    }

    public CloseListener closeListener;
    public Drawable fallbackIcon;
    public TouchListener touchListener;

    private boolean onIconTouch(ItemViewHolder holder, View v, MotionEvent event) {
        // Action 0 is MotionEvent.ACTION_DOWN, so the listener hears only the start of a touch.
        // False is returned either way, so the icon's touch is never consumed here.
        if (event.getAction() == 0 && touchListener != null) {
            touchListener.onHolderTouched(holder);
            return false;
        }
        return false;
    }

    public TabListAdapter(List<TabController> items) {
        super(items);
        closeListener = null;
        fallbackIcon = null;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        TabItemView itemView = new TabItemView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ResourceUtils.getDimen(context, R.dimen.dimen004c));
        return new ViewAnchor<>(itemView, lp).getView();
    }

    @Override
    public void bindItem(ItemViewHolder holder, TabController item, int pos) {
        Context context = holder.itemView.getContext();
        TabItemView tabView = (TabItemView) holder.itemView;
        // Built on the first bind with that row's context, then reused for every row without a
        // favicon; setBounds makes it a square of the dimen0008 size.
        if (fallbackIcon == null) {
            Drawable defaultIcon = ThemeDrawables.getIcon(context, R.drawable.draw00a9, R.string.str037e);
            int iconColor = ThemeUtils.resolveThemeData(context, R.attr.attr0023);
            fallbackIcon = ThemeUtils.tint(defaultIcon, iconColor);
            int iconSize = ResourceUtils.getDimen(context, R.dimen.dimen0008);
            fallbackIcon.setBounds(0, 0, iconSize, iconSize);
        }
        TextView titleView = tabView.getTextView();
        // Title fallback runs from the SizeFormatter result to the raw URL to a string resource,
        // each used only when the one before is empty.
        String title = SizeFormatter.format(item.getTitle(), item.getUrl());
        if (TextUtils.isEmpty(title)) {
            title = item.getUrl();
        }
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.str03d0);
        }
        titleView.setText(title);
        Typeface tf = TextStyles.getAppTypeface();
        if (item.isIncognito()) {
            // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL. Both branches set style and
            // colour because views are recycled and would otherwise keep the previous tab's look.
            titleView.setTypeface(tf, 1);
            titleView.setTextColor(app.ui.theme.ThemeDrawables.getBorderColor(context));
        } else {
            titleView.setTypeface(tf, 0);
            titleView.setTextColor(app.ui.theme.ThemeDrawables.getTextColor(context));
        }

        Bitmap favicon = item.getFavicon();
        if (favicon != null) {
            tabView.getIconView().setImageBitmap(favicon);
        } else {
            tabView.getIconView().setImageDrawable(fallbackIcon);
        }
        // The close view's description includes the resolved title.
        tabView.getCloseView().setContentDescription(context.getString(R.string.str00ab, title));
        tabView.getCloseView().setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (closeListener != null) {
                    // The position is read at click time rather than captured at bind, so it
                    // follows moves made since. It can be RecyclerView.NO_POSITION (-1) while the
                    // row is being removed, and is passed on unchanged.
                    closeListener.onTabClosed(holder.getAdapterPosition());
                }
            }
        });

        // Set on each bind, replacing the listener left from the holder's previous item.
        tabView.getIconView().setOnTouchListener((v, event) -> onIconTouch(holder, v, event));
    }

    /**
     * Shows one step of a drag; the items are the host's tab list, which the listener's
     * canMoveItem has already reordered.
     */
    public void moveItem(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }
}
