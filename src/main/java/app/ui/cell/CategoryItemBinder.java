package app.ui.cell;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

/**
 * Displays a {@link SelectableItem} as a compact chip
 *
 * Shows the suggestion name, or a default label for the "default" entry, and marks it selected
 */
public class CategoryItemBinder extends ItemBinder<SelectableItem> {
    // View id of the label
    public static final int titleId = ViewUtils.loadContainerId();

    /**
     * Binds the item data
     *
     * @param holder Target holder
     * @param item Item to bind
     */
    @Override
    public void bind(ItemViewHolder holder, SelectableItem item) {
        super.bindBase(holder, item);

        TextView titleView = holder.findView(titleId);
        // An item whose id is exactly "default" shows a localized label instead of its own name.
        String label = "default".equals(item.getItem().getId()) ?
                holder.getContext().getString(R.string.str0093) :
                item.getItem().getName();
        titleView.setText(label);
        // The selected flag drives the color state list set in onCreateHolder.
        titleView.setSelected(item.getSelected());
    }

    /**
     * Creates a ViewHolder
     *
     * @param context Context for view creation
     * @param parent Parent view group
     * @return New ViewHolder instance
     */
    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        TextView view = new ViewAnchor<>(new TextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .setId(titleId)
                .setBackgroundDrawable(ThemeDrawables.createOutlineDrawable(context))
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 9)
                .apply(v -> {
                    TextStyles.setTextSizePx(v, ThemeDrawables.getIconSize(v.getContext()));
                    v.setGravity(Gravity.CENTER);
                    v.setSingleLine();
                    v.setLines(1);
                    v.setMaxLines(1);
                    v.setEllipsize(TextUtils.TruncateAt.END);
                    // Width is capped at 96 dp; longer names end in an ellipsis on one line.
                    v.setMaxWidth(ViewUtils.dpToPx(v.getContext(), 96f));
                    v.setTextColor(ThemeDrawables.createColorStateList(context, ThemeDrawables.getTextColor(context)));
                    TextStyles.refreshTypeface(v);
                }).getView();
        return new ItemViewHolder(view);
    }
}
