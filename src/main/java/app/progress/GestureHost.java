/*
 * onInterceptTouchEvent decides whether a touch becomes a swipe, and onTouchEvent then drives it;
 * both share the down point, the tracking and dragging flags and the velocity tracker. A down
 * inside the edge strip, with the listener agreeing, starts tracking, and a move mostly toward the
 * trailing side past the touch slop turns it into a drag. While dragging, moveContent shifts the
 * content and reports capped progress. On up or cancel, release animates the content out or back
 * and only then reports the final progress and onEnd; attach uses this to pop a fragment.
 */
package app.progress;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.ui.util.FragmentUtils;
import app.ui.util.ViewUtils;

/**
 * Swipe-back container: a drag that starts at the leading edge moves the content toward the
 * trailing side. Released past the threshold (or flung that way) the content slides out and the
 * listener sees progress 1; otherwise it slides back and sees 0.
 */
public class GestureHost extends FrameLayout {

    /**
     * The only direction: from the leading edge (left, or right in RTL layouts).
     */
    public static final int EDGE_START = 1;

    public interface Listener {
        boolean isEnabled(int direction);

        /**
         * percent runs from 0 (content in place) to 1 (content fully out).
         */
        void onProgress(int direction, float percent);

        void onEnd(int direction);
    }

    public View content;
    /**
     * May be null, in which case every edge drag is allowed and no progress is reported.
     */
    public Listener listener;
    public boolean gestureEnabled = true;
    /**
     * Width of the leading strip where a drag may start, in px; ViewGroup.LayoutParams.MATCH_PARENT
     * lets it start anywhere, other values of 0 or less use a 24 dp strip.
     */
    public int edgeSize = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Distance in px the content must be dragged before a release completes the swipe.
     */
    public int scrollThreshold;

    public final int touchSlop;
    public final int minFlingVelocity;
    public VelocityTracker velocityTracker;
    public float downX;
    public float downY;
    public boolean tracking;
    public boolean dragging;

    public GestureHost(Context context) {
        super(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // The fling speed must be eight times the platform minimum, so only a fast flick completes
        // the swipe without crossing scrollThreshold.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 8;
        scrollThreshold = ViewUtils.dpToPx(context, 120);
    }

    public void setContent(View view) {
        if (content != null) {
            // Replaces rather than stacks: the old content view is removed before the new one is
            // added.
            removeView(content);
        }
        content = view;
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        addView(view);
    }

    /**
     * Hosts the fragment's view; a completed swipe pops the fragment off its back stack.
     */
    public void attach(final Fragment fragment, View view) {
        setContent(view);
        setListener(new Listener() {
            @Override
            public boolean isEnabled(int direction) {
                return !FragmentUtils.isUnavailable(fragment);
            }

            @Override
            public void onProgress(int direction, float percent) {
                // Popping only at percent 1 means it happens after the release animation, since
                // moveContent never reports more than 0.99; skipping it once state is saved avoids
                // the exception popBackStackImmediate throws in that state.
                if (percent >= 1.0f && !fragment.isStateSaved()) {
                    fragment.getParentFragmentManager().popBackStackImmediate();
                }
            }

            @Override
            public void onEnd(int direction) {
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEdgeSize(int edgeSize) {
        this.edgeSize = edgeSize;
    }

    public void setScrollThresHoldSize(int px) {
        this.scrollThreshold = px;
    }

    public void setGestureEnabled(boolean enabled) {
        this.gestureEnabled = enabled;
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    public final boolean isRtl() {
        return ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Distance moved toward the trailing side.
     */
    public final float forward(float dx) {
        return isRtl() ? -dx : dx;
    }

    public final boolean inEdge(float x) {
        if (edgeSize == ViewGroup.LayoutParams.MATCH_PARENT) {
            return true;
        }
        // The default WRAP_CONTENT is negative, so it gives a 24 dp strip; in RTL the strip is
        // measured from the right edge, so on a 3x screen x must be at least width minus 72.
        int edge = edgeSize > 0 ? edgeSize : ViewUtils.dpToPx(getContext(), 24);
        return isRtl() ? x >= getWidth() - edge : x <= edge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null || !gestureEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Tracking is decided only at the down event, so a later move can never start it
                // partway through a gesture.
                tracking = inEdge(downX) && (listener == null || listener.isEnabled(EDGE_START));
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging) {
                    trackVelocity(ev, false);
                    float dx = forward(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    // A drag must pass the slop toward the trailing side and be more than twice as
                    // horizontal as vertical; a move of 20 px across and 12 px down fails because
                    // 20 is not above 24.
                    if (dx > touchSlop && dx > dy * 2) {
                        dragging = true;
                        // Resetting downX measures distance from where the drag began, so the
                        // content does not jump by the slop already travelled.
                        downX = ev.getX();
                        ViewParent parent = getParent();
                        if (parent != null) {
                            // Keeps scrolling parents from taking the gesture once the swipe owns
                            // it.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            // Touches nobody below took that start in the edge may still become a swipe.
            return onInterceptTouchEvent(ev) || (tracking && ev.getActionMasked() == MotionEvent.ACTION_DOWN);
        }
        trackVelocity(ev, false);
        // Clamped at 0, so dragging back past the start leaves the content in place instead of
        // moving it the other way.
        float distance = Math.max(0, forward(ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveContent(distance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give px per second, the same unit as minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = forward(velocityTracker.getXVelocity());
                // Cancel always slides the content back; up finishes it past the threshold or on a
                // fast fling, so 150 px dragged with a 360 px threshold still finishes if the
                // flick is fast enough.
                boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (distance > scrollThreshold || velocity > minFlingVelocity);
                release(finish);
                dragging = false;
                tracking = false;
                // Recycled and set to null so the next gesture obtains a fresh tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    public final void trackVelocity(MotionEvent ev, boolean reset) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    public final void moveContent(float distance) {
        // At least 1, so a zero width before layout cannot cause a division by zero.
        int width = Math.max(1, getWidth());
        float shown = Math.min(distance, width);
        content.setTranslationX(isRtl() ? -shown : shown);
        if (listener != null) {
            // Capped at 0.99, so 1 is reported only from release when the swipe really completes.
            listener.onProgress(EDGE_START, Math.min(shown / width, 0.99f));
        }
    }

    public final void release(final boolean finish) {
        final int width = getWidth();
        float target = finish ? (isRtl() ? -width : width) : 0;
        content.animate()
                .translationX(target)
                .setDuration(200)
                .withEndAction(() -> {
                    if (listener != null) {
                        // Runs after the 200 ms slide, so listeners see the final state only once
                        // the content has arrived.
                        listener.onProgress(EDGE_START, finish ? 1.0f : 0f);
                        listener.onEnd(EDGE_START);
                    }
                })
                .start();
    }
}
