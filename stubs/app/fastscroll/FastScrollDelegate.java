// Stand-in for the fast-scroll library the app bundled (not served by Maven Central): a thumb on
// the right edge of a scrolling view that shows while the content moves; once enabled it is a
// larger handle (painted, or the given drawable) that can be dragged.
package app.fastscroll;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class FastScrollDelegate {

    /**
     * A view that scrolls vertically and lets the delegate draw on it and take its touches.
     */
    public interface FastScrollHost {
        int getScrollRange();

        int getScrollExtent();

        int getScrollOffset();

        boolean awakenScrollBars();

        /** The view's own touch handling, bypassing the delegate. */
        void handleTouchEvent(MotionEvent event);

        FastScrollDelegate getFastScrollDelegate();

        View getFastScrollableView();
    }

    public static class FastScrollDelegateBuilder {
        public final FastScrollHost host;
        public float thumbWidth;

        public FastScrollDelegateBuilder(FastScrollHost host) {
            this.host = host;
            this.thumbWidth = dp(host.getFastScrollableView(), 6);
        }

        public FastScrollDelegateBuilder setThumbWidth(float thumbWidth) {
            this.thumbWidth = thumbWidth;
            return this;
        }

        public FastScrollDelegate build() {
            return new FastScrollDelegate(host, thumbWidth);
        }
    }

    public static final long SHOW_MILLIS = 1500;
    public static final long FADE_MILLIS = 300;

    public final FastScrollHost host;
    public final View view;
    public final float barWidth;
    public float thumbWidth;
    public float minThumbHeight;
    public float touchWidth;
    public boolean enabled;
    public float radius;
    public android.graphics.drawable.Drawable thumbDrawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF thumb = new RectF();
    public long shownUntil;
    public int lastOffset = -1;
    public boolean dragging;
    public float dragStartY;
    public int dragStartOffset;

    public final Runnable invalidator = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };

    public FastScrollDelegate(FastScrollHost host, float thumbWidth) {
        this.host = host;
        this.view = host.getFastScrollableView();
        this.barWidth = thumbWidth;
        this.thumbWidth = thumbWidth;
        this.minThumbHeight = dp(view, 48);
        this.touchWidth = Math.max(thumbWidth, dp(view, 24));
        this.radius = thumbWidth / 2;
        paint.setColor(0x99808080);
    }

    /** Enabled, the thumb becomes the handle of setThumbSize and can be dragged. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        view.invalidate();
    }

    /** Size of the draggable handle, in dp. */
    public void setThumbSize(int widthDp, int heightDp) {
        thumbWidth = dp(view, widthDp);
        minThumbHeight = dp(view, heightDp);
        touchWidth = Math.max(thumbWidth, dp(view, 24));
    }

    /** Light thumb on dark pages, dark thumb on light ones. */
    public void setDarkStyle(boolean dark) {
        paint.setColor(dark ? 0x99C0C0C0 : 0x99606060);
    }

    public void setThumbRadius(int radius) {
        this.radius = radius;
    }

    /** Drawn in place of the painted handle; a state list gets the pressed state while dragged. */
    public void setThumbDrawable(android.graphics.drawable.Drawable drawable) {
        thumbDrawable = drawable;
    }

    static float dp(View view, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics());
    }

    public boolean canScroll() {
        return host.getScrollRange() > host.getScrollExtent();
    }

    /** Shows the thumb for a while; true when it can be shown at all. */
    public boolean awakenScrollBars() {
        if (!canScroll()) {
            return false;
        }
        shownUntil = SystemClock.uptimeMillis() + SHOW_MILLIS;
        view.invalidate();
        return true;
    }

    public boolean isShown() {
        return dragging || SystemClock.uptimeMillis() < shownUntil + FADE_MILLIS;
    }

    public void updateThumb() {
        int range = host.getScrollRange();
        int extent = host.getScrollExtent();
        int offset = host.getScrollOffset();
        float height = view.getHeight();
        float width = enabled ? thumbWidth : barWidth;
        float thumbHeight = Math.max(enabled ? minThumbHeight : dp(view, 24), height * extent / Math.max(1, range));
        float travel = height - thumbHeight;
        float top = range > extent ? travel * offset / (range - extent) : 0;
        top = Math.max(0, Math.min(travel, top));
        float right = view.getWidth();
        thumb.set(right - width, top, right, top + thumbHeight);
    }

    /** Draws the thumb over the content; the canvas is in the view's scrolled coordinates. */
    public void draw(Canvas canvas) {
        int offset = host.getScrollOffset();
        if (offset != lastOffset) {
            if (lastOffset >= 0) {
                awakenScrollBars();
            }
            lastOffset = offset;
        }
        if (!canScroll() || !isShown()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        int alpha = 255;
        if (!dragging && now > shownUntil) {
            alpha = (int) (255 * (shownUntil + FADE_MILLIS - now) / FADE_MILLIS);
        }
        updateThumb();
        paint.setAlpha(Math.max(0, Math.min(255, alpha)) * 0x99 / 255);
        canvas.save();
        canvas.translate(view.getScrollX(), view.getScrollY());
        if (enabled && thumbDrawable != null) {
            thumbDrawable.setState(dragging ? new int[]{android.R.attr.state_pressed} : new int[0]);
            thumbDrawable.setBounds((int) thumb.left, (int) thumb.top, (int) thumb.right, (int) thumb.bottom);
            thumbDrawable.setAlpha(Math.max(0, Math.min(255, alpha)));
            thumbDrawable.draw(canvas);
        } else {
            float r = enabled ? radius : barWidth / 2;
            canvas.drawRoundRect(thumb, r, r, paint);
        }
        canvas.restore();
        if (!dragging) {
            view.removeCallbacks(invalidator);
            view.postDelayed(invalidator, now < shownUntil ? shownUntil - now : 16);
        }
    }

    public boolean hitsThumb(MotionEvent event) {
        if (!enabled || !canScroll() || !isShown()) {
            return false;
        }
        updateThumb();
        return event.getX() >= view.getWidth() - touchWidth && event.getY() >= thumb.top && event.getY() <= thumb.bottom;
    }

    /** Takes the gesture when it starts on the visible thumb. */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && hitsThumb(event)) {
            startDrag(event);
            return true;
        }
        return dragging;
    }

    /** True when the delegate handled the event as a thumb drag. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (hitsThumb(event)) {
                    startDrag(event);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                int range = host.getScrollRange();
                int extent = host.getScrollExtent();
                float travel = view.getHeight() - thumb.height();
                if (travel > 0) {
                    float delta = (event.getY() - dragStartY) * (range - extent) / travel;
                    int target = (int) Math.max(0, Math.min(range - extent, dragStartOffset + delta));
                    view.scrollBy(0, target - host.getScrollOffset());
                }
                view.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                awakenScrollBars();
                return true;
            default:
                return dragging;
        }
    }

    public void startDrag(MotionEvent event) {
        dragging = true;
        dragStartY = event.getY();
        dragStartOffset = host.getScrollOffset();
        if (view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        host.handleTouchEvent(cancel);
        cancel.recycle();
        view.invalidate();
    }

    public void onAttachedToWindow() {
        lastOffset = -1;
    }

    public void onDetachedFromWindow() {
        view.removeCallbacks(invalidator);
        dragging = false;
    }

    public void onVisibilityChanged(View changedView, int visibility) {
        if (visibility != View.VISIBLE) {
            hide();
        }
    }

    public void onWindowVisibilityChanged(int visibility) {
        if (visibility != View.VISIBLE) {
            hide();
        }
    }

    public void hide() {
        shownUntil = 0;
        dragging = false;
        view.removeCallbacks(invalidator);
    }
}
