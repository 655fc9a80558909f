/*
 * Adds a fast-scroll thumb to a vertical ScrollView by passing touch, drawing, visibility and
 * window events to a FastScrollDelegate built in the constructor. The delegate reads scroll range,
 * extent and offset back through the host methods. Its touch handling runs first, and the stock
 * ScrollView behaviour runs only when it declines.
 */
package app.fastscroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class FastScrollScrollView extends ScrollView implements FastScrollDelegate.FastScrollHost {

    // ==========
    // Built-in fields and methods related to Fast Scroll
    // ==========

    public FastScrollDelegate delegate;

    public FastScrollScrollView(Context context) {
        super(context);
        initFastScroll(context);
    }

    /**
     * These host accessors expose ScrollView's protected vertical scroll metrics so the delegate
     * can size and place its thumb.
     */
    @Override
    public int getScrollRange() { return super.computeVerticalScrollRange(); }
    
    @Override
    public boolean awakenScrollBars () { return delegate.awakenScrollBars(); }

    @Override
    public void handleTouchEvent(MotionEvent event) {
        // Calls the superclass directly, skipping this class's onTouchEvent, so events the
        // delegate passes on reach normal scrolling without going back through the delegate.
        super.onTouchEvent(event);
    }

    @Override
    public int getScrollExtent() { return super.computeVerticalScrollExtent(); }

    @Override
    public int getScrollOffset() { return super.computeVerticalScrollOffset(); }

    @Override
    public void dispatchDraw(Canvas canvas){
        super.dispatchDraw(canvas);
        // Drawn after the children so the fast-scroll overlay sits on top of the content.
        delegate.draw(canvas);
    }

    public final void initFastScroll(Context context) {
        delegate = new FastScrollDelegate.FastScrollDelegateBuilder(this).build();
    }

    @Override
    public FastScrollDelegate getFastScrollDelegate() {
        return delegate;
    }

    @Override
    public View getFastScrollableView() {
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        delegate.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) {
        // The delegate sees each event first; returning true claims the gesture before ScrollView
        // can intercept it.
        if (delegate.onInterceptTouchEvent(event)) {
            return true;
        }
        else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (delegate.onTouchEvent(event)){
            return true;
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The delegate is assigned only after super(context) returns, so callbacks arriving before
        // initFastScroll must tolerate null.
        if(delegate!=null){
            delegate.onVisibilityChanged(changedView, visibility);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        delegate.onWindowVisibilityChanged(visibility);
    }

    /**
     * @param newDelegate Must NOT be {@code null}.
     */
    public void setFastScrollDelegate(FastScrollDelegate newDelegate) {

        if (newDelegate == null)
            throw new IllegalArgumentException("setNewFastScrollDelegate must NOT be NULL.");

        // The outgoing delegate is detached before the swap and the new one is attached after it,
        // so the old one is released before the new one takes over.
        delegate.onDetachedFromWindow();
        delegate = newDelegate;
        delegate.onAttachedToWindow();
    }
}
