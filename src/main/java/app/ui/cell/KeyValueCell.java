/*
 * Binds a KeyValue to a one-line row. The key sits on the start side in a monospaced font, and the
 * value fills the rest of the width, aligned to the end. createViewHolder builds the horizontal
 * LinearLayout and tags both TextViews with KEY_ID and VALUE_ID. bind looks the views up by those
 * ids and writes getFirst and getSecond into them.
 */
package app.ui.cell;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class KeyValueCell extends ItemBinder<KeyValue> {

    /**
     * Drawn once per class load and shared by all holders, so bind finds the views that
     * createViewHolder tagged.
     */
    public static final int KEY_ID = ViewUtils.loadContainerId();
    public static final int VALUE_ID = ViewUtils.loadContainerId();

    @Override
    public void bind(ItemViewHolder holder, KeyValue item) {
        super.bindBase(holder, item);
        holder.setText2(KEY_ID, item.getFirst());
        holder.setText2(VALUE_ID, item.getSecond());
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {

        LinearLayout container = new ViewAnchor<>(
                new LinearLayout(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setBackgroundRes(R.drawable.draw000f)
                .setPaddingVerticalUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 12)
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 16))
                .apply(v -> v.setOrientation(LinearLayout.HORIZONTAL))
                .getView();

        TextView keyView = new ViewAnchor<>(
                new TextView(context),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                .setId(KEY_ID)
                .setGravity(Gravity.CENTER_VERTICAL)
                .apply(tv -> {
                    TextStyles.setTextSizePx(tv, ThemeDrawables.getIconSize(context));
                    tv.setTextColor(ThemeDrawables.getTextColor(context));
                    tv.setTypeface(Typeface.MONOSPACE);
                })
                .getView();

        // Width 0 with weight 1 makes the value take all the width left after the key, so a long
        // key squeezes the value and not the other way round. The 16dp start padding keeps the two
        // texts apart.
        TextView valueView = new ViewAnchor<>(
                new TextView(context),
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                .setId(VALUE_ID)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setPaddingStartUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 16)
                .setWeight(1.0f)
                .apply(tv -> {
                    // Text inside the value view is pushed to its end edge, so short values line
                    // up along the row's end side.
                    tv.setGravity(Gravity.END);
                    TextStyles.setTextSizePx(tv, ThemeDrawables.getSmallSize(context));
                    tv.setTextColor(ThemeDrawables.getIconColor(context));
                })
                .getView();

        container.addView(keyView);
        container.addView(valueView);

        return new ItemViewHolder(container);
    }
}
