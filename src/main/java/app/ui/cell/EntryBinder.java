/*
 * Builds and fills the list row for a CopilotThread: an icon, a title, a relative time and a
 * one-line preview, with a background that marks selection. createViewHolder assigns the static
 * ids that bind and applySelectedState later use to find views. bind fills every text and asks the
 * optional Selector whether the row's adapter position is selected. bindWithPayloads handles
 * Boolean payloads alone by swapping only the background, and leaves any other payload to the base
 * binder.
 */
package app.ui.cell;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.copilot.CopilotThread;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;
import app.util2.TimeFormat;
import app.util2.ViewStyles;

import java.util.List;

import mark.viz.gp.R;

/**
 * Binds a {@link CopilotThread} item to a list row view
 *
 * Displays threads with selection highlighting and relative timestamps
 */
public class EntryBinder extends ItemBinder<CopilotThread> {
    /**
     * The ids come from ViewUtils.loadContainerId once, when the class loads, and every row shares
     * them; this works because each row is its own view tree.
     */
    public static final int rootId = ViewUtils.loadContainerId();
    public static final int titleId = ViewUtils.loadContainerId();
    public static final int subtitleId = ViewUtils.loadContainerId();
    public static final int detailId = ViewUtils.loadContainerId();
    public static final int iconId = ViewUtils.loadContainerId();

    /**
     * Optional; bind treats a null selector as meaning nothing is selected.
     */
    public Selector selector;

    /**
     * Updates data
     *
     * @param holder The view holder to bind to
     * @param item Item data
     */
    @Override
    public void bind(ItemViewHolder holder, CopilotThread item) {
        super.bindBase(holder, item);

        // Name, or a placeholder when empty
        holder.setText2(titleId, StringUtils.defaultIfEmpty(item.getName(), holder.getContext().getString(R.string.str03d0)));

        // Preview as subtitle, or a placeholder when empty
        holder.setText2(subtitleId, StringUtils.defaultIfEmpty(item.getPreview(), holder.getContext().getString(R.string.str0222)));

        // Relative timestamp
        holder.setText2(detailId, TimeFormat.formatTimeAgo(holder.getContext(), item.getUpdatedAt()));

        // Highlight selected items
        boolean selected = this.selector != null && this.selector.isSelected(holder.getAdapterPosition());

        // Runs on every full bind, so a recycled holder never keeps the previous item's highlight.
        applySelectedState(holder, selected);
    }

    /**
     * Updates selection highlight from partial bind payload
     *
     * @param viewHolder The view holder to bind to
     * @param item Item data
     * @param payloadItems Opaque list of elements from getChangePayload
     */
    @Override
    public void bindWithPayloads(ItemViewHolder viewHolder, CopilotThread item, List<Object> payloadItems) {
        // Any Boolean payload, as sent by the fragment's notifyItemChanged and
        // notifyItemRangeChanged calls, only swaps the background. Autoboxed booleans are the
        // cached Boolean constants, so the identity check against Boolean.TRUE matches. When
        // several Boolean payloads arrive, the last one wins.
        boolean handled = false;

        for (Object payload : payloadItems) {
            if (payload instanceof Boolean) {
                applySelectedState(viewHolder, payload == Boolean.TRUE);

                handled = true;
            }
        }

        // Other payloads, such as the plain Object tokens from EntryDiffCallback, go to the base
        // binder.
        if (!handled) {
            super.bindWithPayloads(viewHolder, item, payloadItems);
        }
    }

    /**
     * Creates a new view holder
     *
     * @param context Context for view creation
     * @param parent Parent view group
     * @return View holder instance
     */
    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // The root carries rootId so that applySelectedState can swap its background; draw000f is
        // the same drawable applySelectedState restores for unselected rows.
        RelativeLayout rootView = new ViewAnchor<>(new RelativeLayout(context),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                .setId(rootId)
                .setBackgroundRes(R.drawable.draw000f)
                .getView();

        // A fixed 48dp square icon, the same one for every thread.
        ImageView iconView = new ViewAnchor<>(new ImageView(context),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(iconId)
                .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
                .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
                .setStartMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 3)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 13)
                .setCenter(144)
                .apply(v -> {
                    v.setImageDrawable(app.theme.ThemeDrawables.getIcon(context, R.drawable.draw009f, R.string.str037a));
                    ViewStyles.tintImageAccent(v);
                })
                .getView();

        // Positioned through the ids of the icon and detail views, which are assigned as each view
        // is built, before any view is added to the root.
        TextView titleView = new ViewAnchor<>(new TextView(context),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(titleId)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 2)
                .setRules(4, detailId)
                .setRules(2, iconId)
                .apply(v -> {
                    TextStyles.setThemeTextColor(v);
                    TextStyles.setTextSizePx(v, ThemeDrawables.getSmallSize(context));
                    TextStyles.setSingleLineEllipsis(v);
                    TextStyles.refreshTypeface(v);
                }).getView();

        TextView detailView = new ViewAnchor<>(new TextView(context),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(detailId)
                .setRules(16, titleId)
                .setCenter(8)
                .setStartMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 2)
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply(v -> {
                    v.setTextColor(ThemeDrawables.getIconColor(context));
                    TextStyles.setTextSizePx(v, ThemeDrawables.getSpacing(context));
                    TextStyles.refreshTypeface(v);
                }).getView();

        TextView subtitleView = new ViewAnchor<>(new TextView(context),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(subtitleId)
                .setRules(32, titleId)
                .setRules(RelativeLayout.RIGHT_OF, titleId)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply(v -> {
                    v.setTextColor(ThemeDrawables.getIconColor(context));
                    TextStyles.setTextSizePx(v, ThemeDrawables.getIconSize(context));
                    v.setSingleLine();
                    v.setLines(1);
                    v.setMaxLines(1);
                    v.setEllipsize(TextUtils.TruncateAt.END);
                    TextStyles.refreshTypeface(v);
                }).getView();

        // Children are added only after all are built; the relative rules refer to sibling ids,
        // not to the order in which views are added.
        rootView.addView(iconView);
        rootView.addView(titleView);
        rootView.addView(detailView);
        rootView.addView(subtitleView);

        return new ItemViewHolder(rootView);
    }

    // Sets the selector instance
    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    public final void applySelectedState(ItemViewHolder holder, boolean selected) {
        Context context = holder.getContext();

        // Selected rows get a flat color; unselected rows get back the drawable the root was
        // created with, so both states can be applied repeatedly in any order.
        if (selected) {
            holder.setBackgroundColor2(rootId, ResourceUtils.getColor(context, R.color.color0012));
        } else {
            holder.setBackgroundResource2(rootId, R.drawable.draw000f);
        }
    }

    /**
     * Determines whether an item is selected/tracked
     */
    public interface Selector {
        /**
         * Returns whether the given item is selected
         *
         * @param position Item position
         * @return True if selected
         */
        boolean isSelected(int position);
    }
}
