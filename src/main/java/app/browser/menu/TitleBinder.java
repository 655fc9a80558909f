/*
 * Binds TitleItem rows to centered, full-width text views that label the sections of the menu
 * grid.
 */
package app.browser.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.theme.TextStyles;

import app.ui.itemlist.BaseBinder;
import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class TitleBinder extends BaseBinder<TitleItem, ItemViewHolder> {

    /**
     * Only the text changes per bind; color, size, padding and typeface are set once when the view
     * is created.
     */
    @Override
    public void bind(ItemViewHolder holder, TitleItem item) {
        ((TextView) holder.itemView).setText(item.getTitle());
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // Width matches the parent; in the menu grid the title spans the row because the span
        // lookup gives titles all five columns.
        TextView titleView = new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(-1, -2))
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 16))
                .setPaddingTopUnit(1, 16)
                .setPaddingBottomUnit(1, 16)
                .apply(new ViewAnchor.ViewAction<TextView>() {

                    @Override
                    public void apply(TextView t) {
                        t.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                        // The unit is pixels, so the dimension value is used as returned, with no
                        // further scaling.
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                        t.setGravity(Gravity.CENTER);
                        TextStyles.refreshTypeface(t);
                    }

                })
                .getView();

        return new ItemViewHolder(titleView);
    }

}
