/*
 * Builds a font size row of an "A-" button, a seek bar and an "A+" button, and reports sizes from
 * 10 to 30. The seek bar stores the size minus 10, so bind subtracts 10 when loading the item's
 * value and every report adds 10 back. Dragging reports a size only when the touch is released,
 * while each button tap moves the bar by one step and reports at once. Both report paths go
 * through the single ProgressListener field.
 */
package app.ui.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.list.ItemViewHolder;
import app.anchor.ViewAnchor;
import app.ui.util.ViewUtils;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.ViewStyles;

import app.ui.itemlist.BaseBinder;

import mark.viz.gp.R;

public class FontSizeDelegate extends BaseBinder<FontSizeItem, ItemViewHolder> {
    /**
     * These ids tag the three children in createViewHolder, and bind finds them by the same ids
     * through holder.findView.
     */
    public static final int plusButtonId = ViewUtils.loadContainerId();
    public static final int minusButtonId = ViewUtils.loadContainerId();
    public static final int seekBarId = ViewUtils.loadContainerId();

    public ProgressListener listener = null;

    public interface ProgressListener {
        public void onValueChanged(int value);
    }

    /**
     * The direction comes from the tapped view's id: the plus id steps up by one and any other id
     * steps down. SeekBar clamps progress to 0..max, so a tap at either end leaves it unchanged;
     * at progress 20, a plus tap still reports 30. The offset 10 here must match min in bind.
     */
    private void adjustProgress(SeekBar seek, View v) {
        final boolean positive = plusButtonId == v.getId();
        int progress = seek.getProgress();
        progress += positive ? 1 : -1;

        seek.setProgress(progress);

        if (listener != null) {
            // read back the clamped progress
            listener.onValueChanged(seek.getProgress() + 10);
        }

    }

    @Override
    public void bind(ItemViewHolder holder, FontSizeItem item) {
        // The change listener is detached while max and progress are set, so the programmatic
        // updates on a recycled bar reach no listener.
        final SeekBar seek = (SeekBar) holder.findView(seekBarId);
        seek.setOnSeekBarChangeListener(null);
        final int min = 10;
        final int max = 30;
        seek.setMax(max - min);
        // Item values are clamped into range before loading: 8 gives progress 0 (size 10), 16
        // gives 6, and 35 gives 20 (size 30).
        seek.setProgress(Math.min(max - min, Math.max(0, item.getValue() - min)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Left empty, so moving the thumb reports nothing until onStopTrackingTouch.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onValueChanged(seekBar.getProgress() + min);
                }
            }
        });

        // One handler serves both buttons and holds this row's seek bar; adjustProgress tells the
        // buttons apart by id.
        View.OnClickListener onClickListener = v -> adjustProgress(seek, v);
        holder.findView(plusButtonId).setOnClickListener(onClickListener);
        holder.findView(minusButtonId).setOnClickListener(onClickListener);
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // The row is 48dp high; minus, bar and plus are added left to right, and the bar's weight
        // of 1 gives it the width the two buttons leave.
        final LinearLayout container = (LinearLayout) new ViewAnchor<>(new LinearLayout(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 48)))
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .getView();

        TextView minus = new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .setId(minusButtonId)
                .setBackgroundRes(R.drawable.draw000e)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .apply((v) -> {
                    v.setText("A-");
                    v.setGravity(Gravity.CENTER);
                    // The minus label uses 15sp and the plus label 18sp, so the buttons themselves
                    // show smaller and larger text.
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    v.setTextColor(ThemeDrawables.getTextColor(context));
                    TextStyles.refreshTypeface(v);
                })
                .getView();

        TextView plus = new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .setId(plusButtonId)
                .setBackgroundRes(R.drawable.draw000e)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .apply((v) -> {
                    v.setText("A+");
                    v.setGravity(Gravity.CENTER);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    v.setTextColor(ThemeDrawables.getTextColor(context));
                    TextStyles.refreshTypeface(v);
                })
                .getView();

        // The bar is built in a ContextThemeWrapper so the R.style.style0014 style applies to it
        // before applySeekBarStyle runs.
        SeekBar seek = new ViewAnchor<>(new SeekBar(new ContextThemeWrapper(context, R.style.style0014)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(seekBarId)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setWeight(1.0f)
                .apply(ViewStyles::applySeekBarStyle)
                .getView();

        container.addView(minus);
        container.addView(seek);
        container.addView(plus);

        return new ItemViewHolder(container);
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }
}
