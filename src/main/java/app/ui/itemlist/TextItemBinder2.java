/*
 * Shows each TextItem2 entry as a single bold TextView per row, with the item's key as its only
 * text. createViewHolder makes the TextView the holder's root view, which is what bind relies on
 * when it casts itemView.
 */
package app.ui.itemlist;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;

import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;

import mark.viz.gp.R;

public class TextItemBinder2 extends BaseBinder<TextItem2, ItemViewHolder> {

    /**
     * The cast holds only for holders made by createViewHolder below; any other root view type
     * would throw ClassCastException.
     */
    @Override
    public void bind(ItemViewHolder holder, TextItem2 item) {
        ((TextView) holder.itemView).setText(item.getKey());
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // Padding is 16dp at the sides, 12dp above and 4dp below.
        TextView view = (TextView) new ViewAnchor<>(
                new TextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 16))
                .setPaddingTop(ViewUtils.dpToPx(context, 12))
                .setPaddingBottom(ViewUtils.dpToPx(context, 4))
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView textView) {
                        textView.setTextColor(ThemeDrawables.getBorderColor(context));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0025));
                        TextStyles.refreshTypeface(textView);
                        // The bold style builds on the typeface the view holds at this point,
                        // which is what refreshTypeface just set.
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        ViewStyles.setTextDirectionRtl(textView);
                    }
                }).getView();

        return new ItemViewHolder(view);
    }
}
