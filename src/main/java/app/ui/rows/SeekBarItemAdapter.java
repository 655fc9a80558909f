/*
 * Binds SeekBarItem values into SeekBarRowView rows and reports the chosen value through
 * ValueChangeListener. Each bind clears the old seek bar listener, sets the range, installs a
 * listener tied to this item, then sets the real progress, which makes that listener fill in the
 * value and hint views. Progress maps back to a value as min plus progress times step. The value
 * is reported when a drag ends or the bar loses focus. Disabled items fade to half opacity and
 * their row and bar are disabled.
 */
package app.ui.rows;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.cache.PerViewClickListener;
import app.ui.itemlist.ItemBinder;
import app.ui.list.ItemViewHolder;
import app.ui.util.ViewUtils;

import java.util.Locale;

public class SeekBarItemAdapter extends ItemBinder<SeekBarItem> {

    public interface ValueChangeListener {

        void onValueChanged(int value);
    }

    /**
     * Optional: when null, changes still show on screen but are not reported.
     */
    public ValueChangeListener listener;

    @Override
    public void bind(ItemViewHolder holder, SeekBarItem item) {
        int itemId;

        itemId = SeekBarRowView.titleId;
        // The title shows the key, because getFormat uses the item's text as the value's format
        // string.
        holder.setText2(itemId, item.getKey());

        final TextView valueView = (TextView) holder.findView(SeekBarRowView.valueId);

        itemId = SeekBarRowView.hintId;
        final TextView hintView = (TextView) holder.findView(itemId);
        hintView.setText(item.getLabel());

        itemId = SeekBarRowView.seekBarId;
        final SeekBar seekBar = (SeekBar) holder.findView(itemId);
        // Cleared first so that the previous item's listener, still attached to a recycled holder,
        // does not react to setMax or to the placeholder progress.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(item.getMaxProgress());

        // moves the bar off the bound progress so that the final setProgress below reports a change
        seekBar.setProgress(item.getProgress() == 0 ? 1 : 0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: min 10, step 5 and progress 3 give a value of 25.
                int value = item.getMin() + progress * item.getStep();
                int hintFontSize = value;

                // With a positive scale, the hint's font size is 14 sp times value divided by
                // scale, so scale 100 and value 150 give 21 sp in pixels. Otherwise the raw value
                // is used as the pixel size.
                if (item.getScale() > 0) {
                    double textSize = ViewUtils.spToPx(seekBar.getContext(), 14f);
                    hintFontSize = (int) (textSize * value / item.getScale());
                }

                hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintFontSize);
                // The item's text must be a format string that takes one int, or String.format
                // throws. Locale.ROOT keeps the same digits in every locale.
                valueView.setText(String.format(Locale.ROOT, item.getFormat(), value));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    // Reported once, when the touch is released, not on every progress step.
                    int value = item.getMin() + seekBar.getProgress() * item.getStep();
                    listener.onValueChanged(value);
                }
            }
        });
        seekBar.setOnFocusChangeListener(null);
        // Keyboard or D-pad changes fire no tracking-touch callbacks, so losing focus is when
        // those values are reported.
        seekBar.setOnFocusChangeListener((view, hasFocus) -> onSeekFocusChanged(item, view, hasFocus));
        // This must come after the listener is installed, because the progress change it causes is
        // what writes the value text and the hint size.
        seekBar.setProgress(item.getProgress());

        holder.findView(SeekBarRowView.titleId).setAlpha(item.getDisabled() ? .5f : 1);
        holder.findView(SeekBarRowView.valueId).setAlpha(item.getDisabled() ? .5f : 1);
        holder.findView(SeekBarRowView.seekBarId).setAlpha(item.getDisabled() ? .5f : 1);
        holder.findView(SeekBarRowView.hintId).setAlpha(item.getDisabled() ? .5f : 1);
        holder.itemView.setEnabled(!item.getDisabled());
        seekBar.setEnabled(!item.getDisabled());

        // clickListener is inherited. getAdapterPosition is read at click time, so it reflects
        // moves made after binding.
        holder.itemView.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (clickListener != null)
                    clickListener.onItemClick(view, holder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        SeekBarRowView view = new SeekBarRowView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    @Override
    public long getItemId(SeekBarItem item) {
        return item.getId();
    }

    /**
     * Uses the same progress-to-value mapping as onStopTrackingTouch.
     */
    private void onSeekFocusChanged(SeekBarItem item, View v, boolean hasFocus) {
        if (!hasFocus && listener != null) {
            int progress = ((SeekBar) v).getProgress();
            int i = item.getMin() + (progress * item.getStep());
            listener.onValueChanged(i);
        }
    }

    public void setListener(ValueChangeListener listener) {
        this.listener = listener;
    }
}
