/*
 * Shows one list item's text in a single-line row. createViewHolder makes a styled TextView the
 * holder's whole item view, and bind runs the shared base binding first, then sets the item's
 * text.
 */
package app.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.itemlist.ListItem;
import app.ui.list.ItemViewHolder;
import app.anchor.ViewAnchor;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class TextItemDelegate extends ItemBinder<ListItem> {

    @Override
    public void bind(ItemViewHolder holder, ListItem item) {
        super.bindBase(holder, item);
        // The cast holds because createViewHolder returns a holder whose item view is this
        // TextView itself.
        final TextView text = (TextView) holder.itemView;
        text.setText(item.getText());
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        TextView view = new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setBackgroundRes(R.drawable.draw000f)
                .setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply((v) -> {
                    v.setTextColor(ThemeDrawables.getBorderColor(context));
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(context));
                    // Fixing the height at one line and capping it at one line, with end
                    // ellipsizing, cuts long text with an ellipsis instead of wrapping it.
                    v.setLines(1);
                    v.setMaxLines(1);
                    v.setEllipsize(TextUtils.TruncateAt.END);

                    ViewStyles.setTextDirectionRtl(v);
                    TextStyles.refreshTypeface(v);
                })
                .getView();

        return new ItemViewHolder(view);
    }
}
