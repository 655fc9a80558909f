/*
 * Draws a horizontal row of dots, one per page, with the current page's dot in the active color
 * and the rest in the inactive color. The count and index are changed through setters that only
 * redraw when the value differs, and a count of 0 or 1 draws nothing. Under wrap-content the view
 * sizes itself to fit the dots plus padding exactly. In right-to-left layouts the lit dot is
 * mirrored.
 */
package app.tabs5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.ui.util.LocaleUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;

import mark.viz.gp.R;

public class PageIndicatorView extends View {

    public int indicatorItemCount = 0;

    public Paint dotPaint;

    public int currentIndex = 0;

    public int dotSpacing, dotRadius;

    public int activeColor, inactiveColor;

    public boolean rtlLayout;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public int dpToPx(float dpToConvert) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 4 dp at
        // density 2.75 is 11.0 + 0.5, which gives 11.
        return (int) (dpToConvert * scale + 0.5f);
    }

    public final void init() {
        this.rtlLayout = LocaleUtils.isRtl(getContext());
        this.activeColor = ThemeUtils.resolveThemeData(getContext(), R.attr.attr0026);
        this.inactiveColor = ResourceUtils.getColor(getContext(), R.color.color0026);
        this.dotSpacing = dpToPx(4);
        this.dotRadius = dpToPx(2);
        this.dotPaint = new Paint();
        this.dotPaint.setStyle(Paint.Style.FILL);
        this.dotPaint.setAntiAlias(true);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getIndicatorItemCount() {
        return indicatorItemCount;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (indicatorItemCount <= 1) return;

        float centerY = (getMeasuredHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        // centerX starts at the first dot's center, so the whole row sits centered in the padded
        // area. For example, width 100 with no padding and 3 dots of radius 5 and spacing 10 span
        // 50 px, so the centers are (100 − 50) / 2 + 5 = 30, then 50 and 70.
        float centerX = (getMeasuredWidth() + getPaddingLeft() - getPaddingRight() -
                this.indicatorItemCount * this.dotRadius * 2 -
                Math.max(0, this.indicatorItemCount - 1) * this.dotSpacing) / 2f + this.dotRadius;

        // Mirrors the selection for right-to-left: with 3 dots and current index 0, the rightmost
        // dot (i = 2) is lit.
        int index = this.rtlLayout ? (this.indicatorItemCount - 1 - this.currentIndex) : this.currentIndex;
        for (int i = 0; i < this.indicatorItemCount; i++) {
            this.dotPaint.setColor(i == index ? this.activeColor : this.inactiveColor);
            canvas.drawCircle(centerX, centerY, this.dotRadius, this.dotPaint);
            centerX += this.dotRadius * 2 + this.dotSpacing;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Under AT_MOST the width becomes exactly the row of dots plus padding rather than the
        // offered limit; EXACTLY and UNSPECIFIED keep the spec's size, and the height follows the
        // same rule.
        if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = this.indicatorItemCount * this.dotRadius * 2 +
                    Math.max(0, this.indicatorItemCount - 1) * this.dotSpacing +
                    getPaddingLeft() + getPaddingRight();
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = this.dotRadius * 2 + getPaddingTop() + getPaddingBottom();
        }

        this.setMeasuredDimension(widthSize, heightSize);
    }

    public void setCurrentIndex(int currentIndex) {
        if (this.currentIndex == currentIndex) return;

        this.currentIndex = currentIndex;
        // postInvalidate lets callers change the index from any thread.
        this.postInvalidate();
    }

    public void setIndicatorItemCount(int indicatorItemCount) {
        if (this.indicatorItemCount == indicatorItemCount) return;

        this.indicatorItemCount = indicatorItemCount;
        // The wrap-content width depends on the count, so the view is measured again.
        this.post(this::requestLayout);
        this.postInvalidate();

    }
}
