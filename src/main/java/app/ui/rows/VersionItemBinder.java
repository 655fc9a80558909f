/*
 * Builds and binds the centred about-page header from a VersionItem. createViewHolder assembles a
 * vertical LinearLayout holding an image and two text views tagged with the class-wide ids, and
 * bind later finds those views by the same ids to set the icon, the composed title line and the
 * summary. The two listener fields are shared by every row this binder binds.
 */
package app.ui.rows;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.ui.itemlist.ItemBinder;
import app.ui.list.ItemViewHolder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

/**
 * Binds the VersionItem header: icon on top, then the name with version and channel, then the
 * summary. Click and long click are plain view listeners on the whole row.
 */
public class VersionItemBinder extends ItemBinder<VersionItem> {

    /**
     * Generated once when the class loads; createViewHolder assigns them and bind looks views up
     * by them, so both sides always agree.
     */
    public static final int iconId = ViewUtils.loadContainerId();
    public static final int titleId = ViewUtils.loadContainerId();
    public static final int summaryId = ViewUtils.loadContainerId();

    public View.OnClickListener onClickListener;
    public View.OnLongClickListener onLongClickListener;

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.onLongClickListener = listener;
    }

    @Override
    public void bind(ItemViewHolder holder, VersionItem item) {
        ((ImageView) holder.findView(iconId)).setImageResource(item.getIconRes());
        // Example: version "2.1" with channel "beta" gives "2.1 (beta)"; an empty or null channel
        // gives just "2.1".
        String version = TextUtils.isEmpty(item.getChannel()) ? item.getVersion()
                : item.getVersion() + " (" + item.getChannel() + ")";
        // With title "Reader" the line reads "Reader 2.1 (beta)".
        holder.setText2(titleId, item.getTitle() + " " + version);
        holder.setText2(summaryId, item.getSummary());
        // An empty or null summary hides its text view, so the header shows only icon and title.
        holder.setVisible(summaryId, !TextUtils.isEmpty(item.getSummary()));
        // The listeners are read at click time, so setting them after binding still takes effect.
        holder.itemView.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        });
        // Returns false when no long-click listener is set, leaving the long press unconsumed.
        holder.itemView.setOnLongClickListener(v -> onLongClickListener != null && onLongClickListener.onLongClick(v));
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // Vertical root with its children centred horizontally, 24dp padding above and below, full
        // width and height wrapping its content.
        LinearLayout root = new ViewAnchor<>(new LinearLayout(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, 24)
                .setBackgroundRes(R.drawable.draw000f)
                .apply(v -> {
                    v.setOrientation(LinearLayout.VERTICAL);
                    v.setGravity(Gravity.CENTER_HORIZONTAL);
                })
                .getView();

        // A fixed 64dp square icon, sized through the anchor rather than by the wrap_content
        // params it starts with.
        ImageView icon = new ViewAnchor<>(new ImageView(context),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(iconId)
                .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 64)
                .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 64)
                .getView();

        TextView title = new ViewAnchor<>(new TextView(context),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(titleId)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .apply(v -> {
                    // The title uses the theme text colour and small text size; the typeface is
                    // refreshed after the size is set.
                    v.setTextColor(ThemeDrawables.getTextColor(context));
                    TextStyles.setTextSizePx(v, ThemeDrawables.getSmallSize(context));
                    TextStyles.refreshTypeface(v);
                })
                .getView();

        TextView summary = new ViewAnchor<>(new TextView(context),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(summaryId)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .apply(v -> {
                    // The summary takes its colour and size from the theme's icon colour and icon
                    // size values, and sits 4dp below the title.
                    v.setTextColor(ThemeDrawables.getIconColor(context));
                    TextStyles.setTextSizePx(v, ThemeDrawables.getIconSize(context));
                    TextStyles.refreshTypeface(v);
                })
                .getView();

        // Adding order sets the on-screen order: icon, then title, then summary.
        root.addView(icon);
        root.addView(title);
        root.addView(summary);
        return new ItemViewHolder(root);
    }
}
