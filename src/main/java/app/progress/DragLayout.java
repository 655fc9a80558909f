/*
 * Frame layout that lets the user drag a child horizontally up to dragDistance pixels to either
 * side of the left padding. It reports the drag as a fraction to registered listeners and springs
 * the child back when it is released. Touch interception and handling are delegated to a
 * ViewDragHelper created in init, whose callback clamps positions and turns them into offsets.
 * computeScroll keeps the settle animation running, and in right-to-left locales listeners receive
 * negated offsets.
 */
package app.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import app.ui.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public class DragLayout extends FrameLayout {

    /**
     * Created in init during construction, so it exists before any touch or computeScroll.
     */
    private ViewDragHelper dragHelper;
    /**
     * Created on the first addOnDragListener call. While it is null, nobody is notified.
     */
    private List<DragListener> listeners;

    /**
     * Pixels the child may move to either side. Also the divisor that turns a position into an
     * offset.
     */
    private int dragDistance = 300;
    /**
     * Last offset from onViewPositionChanged. It is sent again with isEnd true on release.
     */
    private float dragOffset = 0;
    /**
     * Read once in init, so a later locale change does not update it.
     */
    private boolean isRtl = false;
    private boolean draggable = true;
    private boolean interceptTouch = false;

    public interface DragListener {
        void onDrag(float offset, boolean isEnd);
    }

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling advances the release animation by one frame. While it reports more to
        // do, another frame is scheduled.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When enabled, a DOWN asks ancestors not to intercept, so a scrolling parent cannot take
        // over the drag. An UP lifts that request.
        if (interceptTouch) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void addOnDragListener(DragListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    private void init() {
        isRtl = LocaleUtils.isRtl(getContext());
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With dragging disabled, the layout falls back to plain FrameLayout handling.
        if (!draggable) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!draggable) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the following MOVE and UP events coming here after a DOWN.
        return true;
    }

    public void setDragDistance(int dragDistance) {
        this.dragDistance = dragDistance;
    }

    public void setDraggale(boolean draggable) {
        this.draggable = draggable;
    }

    public void setInterceptTouchEvent(boolean interceptTouch) {
        this.interceptTouch = interceptTouch;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child can be grabbed.
            return true;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A positive range makes ViewDragHelper check horizontal touch slop for children, so
            // it can intercept drags that start over clickable children.
            return 1;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int resultLeft;
            // Keeps left within paddingLeft ± dragDistance. Example: with padding 0 and distance
            // 300, left 350 gives 300 and left -400 gives -300.
            if (left - getPaddingLeft() > dragDistance) {
                resultLeft = dragDistance + getPaddingLeft();
            } else {
                resultLeft = Math.max(left, getPaddingLeft() - dragDistance);
            }
            return resultLeft;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // The offset runs from -1 to 1. Example: left 150 with padding 0 and distance 300
            // gives 0.5. The settle after release also moves the child, so onDrag calls with isEnd
            // false follow the end call.
            dragOffset = (float) (left - getPaddingLeft()) / dragDistance;
            dispatchOnDrag(dragOffset, false);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Listeners get the end event with the offset at release, before the child starts
            // moving back.
            dispatchOnDrag(dragOffset, true);
            // settle the child back to the padded left and top
            dragHelper.settleCapturedViewAt(getPaddingLeft(), getPaddingTop());
            invalidate();
        }

        private void dispatchOnDrag(float offset, boolean isEnd) {
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            if (isRtl) {
                offset = -offset;
            }
            for (DragListener listener : listeners) {
                if (listener != null) {
                    listener.onDrag(offset, isEnd);
                }
            }
        }
    }
}
