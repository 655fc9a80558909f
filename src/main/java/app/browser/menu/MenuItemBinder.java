/*
 * Binds menu entries to grid cells: each cell is a centered two-line text view with the entry's
 * icon drawn above its title, and entries with id 22 are collapsed out of sight.
 */
package app.browser.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.itemlist.ItemBinder;

import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.progress.SizedDrawableTextView;

import mark.viz.gp.R;

public class MenuItemBinder extends ItemBinder<BrowserMenuWrapper> {

    @Override
    public void bind(ItemViewHolder holder, BrowserMenuWrapper item) {
        super.bindBase(holder, item);

        if (item.getId() == 22) {
            // GONE removes the cell from layout, so no empty slot is left in the row.
            holder.itemView.setVisibility(View.GONE);

        } else {
            // Visibility is restored explicitly because holders are recycled and may still be
            // hidden from an earlier id 22 entry.
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.getContext();

            SizedDrawableTextView textView = (SizedDrawableTextView) holder.itemView;
            textView.setText(item.getTitle());
            // Only the top drawable slot is set, which places the icon above the title.
            textView.setCompoundDrawables(null, item.getIcon(), null, null);

        }

    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // Width matches the parent column and height wraps the content.
        SizedDrawableTextView textView = new ViewAnchor<>(new SizedDrawableTextView(context), new FrameLayout.LayoutParams(-1, -2))
                .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000e))
                .setPaddingVertical(ViewUtils.dpToPx(context, 15))
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 5))
                .apply(tv -> {

                    tv.setCompoundDrawablePadding(ViewUtils.dpToPx(context, 2));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSpacing(context));
                    tv.setDrawableSize(ResourceUtils.getDimen(context, R.dimen.dimen0033), ResourceUtils.getDimen(context, R.dimen.dimen0033));
                    tv.setDrawableTint(ThemeUtils.resolveThemeData(context, R.attr.attr0023));
                    tv.setGravity(Gravity.CENTER);
                    // Fixing both the line count and the maximum at two keeps every cell the same
                    // height for short or long titles; longer titles end in an ellipsis.
                    tv.setLines(2);
                    tv.setMaxLines(2);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    TextStyles.refreshTypeface(tv);

                })
                .getView();

        return new ItemViewHolder(textView);
    }
}
