/*
 * Binds a plain string to a list row that shows a one-line label with a tappable icon button at
 * the end edge. createViewHolder builds the FrameLayout, the TextView and the ImageView once per
 * holder and tags the two children with TEXT_ID and BUTTON_ID. bind then finds them by those ids,
 * writes the string and gives the button a click handler. The handler reports to whatever
 * StringClickListener is in clickListener at the moment of the tap, so the listener can be set or
 * swapped after rows are bound.
 */
package app.ui.cell;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class ClickableTextCell extends ItemBinder<String> {

    /**
     * Ids are drawn once when the class loads and are shared by every holder, so bind finds
     * exactly the views that createViewHolder tagged.
     */
    public static final int TEXT_ID = ViewUtils.loadContainerId();
    public static final int BUTTON_ID = ViewUtils.loadContainerId();
    public StringClickListener clickListener;

    @Override
    public void bind(ItemViewHolder holder, String item) {
        super.bindBase(holder, item);
        holder.setText2(TEXT_ID, item);
        // A new handler replaces the previous one on each bind, so a recycled row never reports
        // the string it showed before.
        holder.findView(BUTTON_ID).setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (clickListener != null) {
                    // The position is read at tap time rather than at bind time, so it follows
                    // moves in the adapter. It can be NO_POSITION (-1) when the holder has no
                    // current position.
                    clickListener.onItemClick(v, item, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {

        FrameLayout container = new ViewAnchor<>(
                new FrameLayout(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setBackgroundRes(R.drawable.draw000f)
                .getView();

        // The label fills the width but keeps an end margin, because the button is laid over the
        // same FrameLayout at the end edge. Long strings are cut to one line with an ellipsis.
        TextView messageView = new ViewAnchor<>(
                new TextView(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setId(TEXT_ID)
                .setPaddingStartUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 16)
                .setPaddingVerticalUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 12)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setEndMarginUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 40)
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView tv) {
                        tv.setTextColor(ThemeDrawables.getTextColor(context));
                        TextStyles.setTextSizePx(tv, ThemeDrawables.getSmallSize(context));
                        TextStyles.setSingleLineEllipsis(tv);
                        TextStyles.refreshTypeface(tv);
                    }
                })
                .getView();

        // The button is a fixed 40dp square, centered vertically at the end edge. Its icon is
        // tinted with the accent style and it has a content description from resources.
        ImageView clickView = new ViewAnchor<>(
                new ImageView(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT))
                .setId(BUTTON_ID)
                .setWidthUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 40)
                .setHeightUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 40)
                .setHorizontalMarginUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 9)
                .setEndMarginUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 10)
                .setGravity(Gravity.END | Gravity.CENTER_VERTICAL)
                .setContentDescriptionRes(R.string.str0013)
                .setBackgroundRes(R.drawable.draw000e)
                .apply(iv -> {
                    ViewStyles.tintImageAccent(iv);
                    iv.setImageDrawable(app.theme.ThemeDrawables.getIcon(iv.getContext(), R.drawable.draw002a, R.string.str032b));
                })
                .getView();

        container.addView(messageView);
        container.addView(clickView);

        return new ItemViewHolder(container);
    }

    public void setClickListener(StringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static StringClickListener getClickListener(ClickableTextCell instance) {
        return instance.clickListener;
    }

    public interface StringClickListener {
        void onItemClick(View v, String item, int position);
    }
}
