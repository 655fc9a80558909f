/*
 * Turns MenuInfo items into SizedDrawableTextView cells. createView fixes the layout of a cell
 * once per holder: its width, padding, text size, drawable size and two-line title. bindItem then
 * resets every property that depends on the item's state on each bind, because holders are reused
 * across items.
 */
package app.browser.items;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.anchor.ViewAnchor;
import app.progress.SizedDrawableTextView;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

/**
 * Grid cells of the browser menu, five to a row of the page: icon above a two-line title; a
 * checked item shows its icon in the accent colour, a disabled one is faded, a hidden one and a
 * placeholder keep their slot empty.
 */
public class BrowserMenuAdapter extends BaseAdapter2<MenuInfo> {

    public BrowserMenuAdapter(List<MenuInfo> items) {
        super(items);
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        // A cell takes a fifth of the parent's measured width; a 1080 px parent gives 216 px
        // cells. Before the parent has been measured, the cell wraps its content instead.
        int width = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() / 5 : ViewGroup.LayoutParams.WRAP_CONTENT;
        return new ViewAnchor<>(new SizedDrawableTextView(context), new RecyclerView.LayoutParams(width, -2))
                .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000e))
                .setPaddingVertical(ViewUtils.dpToPx(context, 15))
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 5))
                .apply(tv -> {
                    tv.setCompoundDrawablePadding(ViewUtils.dpToPx(context, 2));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSpacing(context));
                    tv.setDrawableSize(ResourceUtils.getDimen(context, R.dimen.dimen0033), ResourceUtils.getDimen(context, R.dimen.dimen0033));
                    tv.setGravity(Gravity.CENTER);
                    // Always reserving two lines keeps every cell the same height whether the
                    // title fits on one line or is cut with an ellipsis.
                    tv.setLines(2);
                    tv.setMaxLines(2);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    TextStyles.refreshTypeface(tv);
                })
                .getView();
    }

    @Override
    public void bindItem(ItemViewHolder holder, MenuInfo item, int position) {
        SizedDrawableTextView textView = (SizedDrawableTextView) holder.itemView;
        Context context = textView.getContext();
        if (!item.isVisible()) {
            // INVISIBLE rather than GONE keeps the slot in the grid. Disabling the view stops the
            // empty cell from taking taps.
            textView.setVisibility(View.INVISIBLE);
            textView.setEnabled(false);
            return;
        }
        // A recycled holder may last have shown a hidden item, so visibility and enabled state are
        // restored here.
        textView.setVisibility(View.VISIBLE);
        textView.setEnabled(true);
        textView.setDrawableTint(item.isChecked() ? ThemeDrawables.getThemeAccentColor(context)
                : ThemeUtils.resolveThemeData(context, R.attr.attr0023));
        textView.setText(item.getTitle());
        // mutate gives this cell's icon its own drawable state, so the tint does not carry over to
        // other users of the same drawable.
        textView.setCompoundDrawables(null, item.getIcon() == null ? null : item.getIcon().mutate(), null, null);
        // Accessibility reads the state line when there is one, and the title otherwise.
        textView.setContentDescription(item.getSubtitle() != null ? item.getSubtitle() : item.getTitle());
        // A disabled item stays tappable at the view level; it is only drawn at 40% opacity.
        textView.setAlpha(item.isEnabled() ? 1f : 0.4f);
    }
}
