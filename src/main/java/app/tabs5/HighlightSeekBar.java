/*
 * Draws one marker dot on a platform seek bar at a chosen progress value, underneath the bar's own
 * track and thumb. The marker is hidden while highlightProgress is outside 0..max, which includes
 * the initial -1, and setHighlightProgress stores a new value and redraws. Colors and layout
 * direction are read once at construction. On each draw the dot takes the highlight color once the
 * current progress has reached the marker.
 */
package app.tabs5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.SeekBar;

import app.ui.theme.ThemeDrawables;
import app.ui.util.LocaleUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class HighlightSeekBar extends SeekBar {

    public Paint paint;
    public int normalColor;
    public int highlightColor;
    public boolean rtlLayout;

    public int highlightProgress = -1;

    public HighlightSeekBar(Context context) {
        super(context);
        initPaint();
    }

    public final void initPaint() {
        rtlLayout = LocaleUtils.isRtl(getContext());
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.normalColor = ResourceUtils.getColor(getContext(), R.color.color0026);
        this.highlightColor = ThemeDrawables.getBorderColor(getContext());
        this.paint.setColor(this.normalColor);
    }

    public int getHighlightProgress() {
        return highlightProgress;
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        if (this.highlightProgress >= 0 && this.highlightProgress <= getMax()) {
            this.paint.setColor(this.highlightProgress <= getProgress() ? this.highlightColor : this.normalColor);
            int x;
            if (this.rtlLayout) {
                // Right-to-left mirrors the position within the padded track. With max 100, marker
                // 25, width 420 and 10 px padding on each side, x is 0.75 × 400 + 10 = 310 here,
                // against 0.25 × 400 + 10 = 110 otherwise.
                x = (int) ((float) (getMax() - this.highlightProgress) / getMax() * (getWidth() - getPaddingLeft() - getPaddingRight())) + getPaddingLeft();
            } else {
                x = (int) ((float) this.highlightProgress / getMax() * (getWidth() - getPaddingLeft() - getPaddingRight())) + getPaddingLeft();
            }
            Drawable thumb = null;
            // The thumb is only queried on API 16 or later. Without it, or when it has no
            // intrinsic width, the dot gets a fixed 2 dp radius; otherwise its radius is a third
            // of the thumb width.
            if (Build.VERSION.SDK_INT >= 16) thumb = getThumb();
            if (thumb != null && thumb.getIntrinsicWidth() > 0) {
                canvas.drawCircle(x, getHeight() / 2f, thumb.getIntrinsicWidth() / 3f, this.paint);
            } else {
                int radius = ViewUtils.dpToPx(getContext(), 2);
                canvas.drawCircle(x, getHeight() / 2f, radius, this.paint);
            }
        }
        // Runs after the marker so the track and thumb paint over it.
        super.onDraw(canvas);
    }

    public void setHighlightProgress(int highlightProgress) {
        this.highlightProgress = highlightProgress;
        invalidate();
    }
}
