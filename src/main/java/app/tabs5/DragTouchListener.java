/*
 * Turns touches on one view into three gestures: a short tap, a swipe along one axis, or a
 * long-press drag. onTouch sends down, move and up/cancel to onPress, onMove and animateBack.
 * animateBack eases the view to its resting or target position, and only after that does onRelease
 * report the outcome to the DragCallback. The fields hold gesture state shared across these calls,
 * so onPress must run first for each gesture. The long-press runnable posted there decides whether
 * moves drag freely or stay on a single axis.
 */
package app.tabs5;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import app.ui.util.ViewUtils;

import java.lang.ref.WeakReference;

public class DragTouchListener implements View.OnTouchListener {

    /**
     * Receives gesture outcomes; computeTarget returns an {x, y} point that animateBack uses as
     * the dropped view's final left/top position.
     */
    public interface DragCallback {
        void onDragEnd();
        void onSwipeMove(int swipeDirection);
        void onSwipeRelease(int swipeDirection);
        void onClick();
        int[] computeTarget(View view, int x, int y);
    }

    public final int touchSlop;
    public DragCallback callback;
    public int swipeThreshold;
    /**
     * Last pointer position in raw screen pixels, overwritten on every move, so after a gesture it
     * holds where the finger was last seen.
     */
    public int downRawX, downRawY;
    /**
     * Pointer position at press, kept fixed so axis detection measures total travel rather than
     * per-event steps.
     */
    private int pressRawX, pressRawY;
    public boolean dragging = false;
    /**
     * elapsedRealtime at press; only a release within 300 ms of it can count as a click.
     */
    public long downTime;
    /**
     * Alpha before the press, restored by animateBack because a long press dims the view to 0.5.
     */
    public float downAlpha;
    /**
     * Held weakly; the runnable does nothing if the view has been cleared by the time it fires.
     */
    public WeakReference<View> dragView;
    public boolean longPressEnabled = true;
    public int dragDirection = 0; // 0=undecided, 3=horizontal, 12=vertical
    public int lockedDirection = 0; // 0=none, 1=left, 2=right, 4=up, 8=down

    /**
     * Posted 300 ms after each press; it starts a drag only if no swipe axis has been chosen by
     * then, and onMove removes it as soon as the finger passes touchSlop.
     */
    public final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (dragDirection == 0 && longPressEnabled) {
                dragging = true;
                View view = dragView.get();
                if (view == null) return;
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                view.setAlpha(0.5f);
            }
        }
    };

    /**
     * Registers itself as the view's touch listener, so constructing it attaches it; both
     * distances are stored in pixels for the view's display.
     */
    public DragTouchListener(View view) {
        if (view == null) {
            throw new NullPointerException("The drag view can not be null");
        }
        view.setOnTouchListener(this);
        this.touchSlop = ViewUtils.dpToPx(view.getContext(), 6.0f);
        this.swipeThreshold = ViewUtils.dpToPx(view.getContext(), 30.0f);
    }

    /**
     * Only dragging is reset here; dragDirection and lockedDirection are cleared by onRelease at
     * the end of the previous gesture.
     */
    public final void onPress(View view, MotionEvent motionEvent) {
        this.dragView = new WeakReference<>(view);
        this.dragging = false;
        view.postDelayed(this.longPressRunnable, 300L);
        this.downAlpha = view.getAlpha();
        this.downRawX = (int) motionEvent.getRawX();
        this.downRawY = (int) motionEvent.getRawY();
        this.pressRawX = this.downRawX;
        this.pressRawY = this.downRawY;
        this.downTime = SystemClock.elapsedRealtime();
    }

    public final void onMove(View view, MotionEvent motionEvent) {
        // Per-event step since the previous move, not since the press.
        int dx = (int) (motionEvent.getRawX() - this.downRawX);
        int dy = (int) (motionEvent.getRawY() - this.downRawY);
        this.downRawX = (int) motionEvent.getRawX();
        this.downRawY = (int) motionEvent.getRawY();

        // In drag mode the view follows the finger one to one on both axes, skipping axis and
        // swipe logic.
        if (this.dragging) {
            view.setTranslationX(view.getTranslationX() + dx);
            view.setTranslationY(view.getTranslationY() + dy);
            return;
        }

        // The first movement beyond touchSlop (6 dp) from the press fixes the axis for the rest of the gesture.
        int totalDx = this.downRawX - this.pressRawX;
        int totalDy = this.downRawY - this.pressRawY;
        if (this.dragDirection == 0 && (Math.abs(totalDx) > touchSlop || Math.abs(totalDy) > touchSlop)) {
            // Ties go vertical: totalDx 10 and totalDy 10 give 12.
            this.dragDirection = Math.abs(totalDx) > Math.abs(totalDy) ? 3 : 12;
            view.removeCallbacks(this.longPressRunnable);
        }

        if (this.dragDirection != 0) {
            int translationX = 0;
            int translationY = 0;

            // Movement is scaled to 75% of the finger step, e.g. a 20 px step moves the view 15
            // px, and the axis not chosen is set back to 0.
            if ((this.dragDirection & 3) != 0) {
                int scaledDx = (int) (dx * 0.75f);
                if ((this.dragDirection & 1) == 0) {
                    translationX = Math.max(0, (int) (view.getTranslationX() + scaledDx));
                } else if ((this.dragDirection & 2) == 0) {
                    translationX = Math.min(0, (int) (view.getTranslationX() + scaledDx));
                } else {
                    translationX = (int) (view.getTranslationX() + scaledDx);
                }
            } else {
                int scaledDy = (int) (dy * 0.75f);
                if ((this.dragDirection & 4) == 0) {
                    translationY = Math.max(0, (int) (view.getTranslationY() + scaledDy));
                } else if ((this.dragDirection & 8) == 0) {
                    translationY = Math.min(0, (int) (view.getTranslationY() + scaledDy));
                } else {
                    translationY = (int) (view.getTranslationY() + scaledDy);
                }
            }

            view.setTranslationX(translationX);
            view.setTranslationY(translationY);

            // Past swipeThreshold the swipe is armed: with a 90 px threshold, translationX -100
            // gives 1 (left) and 100 gives 2 (right); falling back under it disarms to 0, and
            // every move reports the current value.
            if (Math.abs(translationX) > this.swipeThreshold) {
                this.lockedDirection = translationX <= 0 ? 1 : 2;
            } else if (Math.abs(translationY) > this.swipeThreshold) {
                this.lockedDirection = translationY <= 0 ? 4 : 8;
            } else {
                this.lockedDirection = 0;
            }

            if (this.callback != null) {
                this.callback.onSwipeMove(this.lockedDirection);
            }
        }
    }

    /**
     * Runs from animateBack's end listener, after the view has settled, rather than directly on
     * ACTION_UP.
     */
    public final void onRelease(View view, MotionEvent motionEvent) {
        if (this.callback == null) {
            this.lockedDirection = 0;
            this.dragDirection = 0;
            return;
        }

        // The dragged view's translation is cleared before onDragEnd is reported.
        if (this.dragging) {
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
            this.callback.onDragEnd();
        } else {
            // An armed swipe is reported, then onSwipeMove(0) tells the callback the swipe state
            // is cleared.
            if (this.lockedDirection != 0) {
                this.callback.onSwipeRelease(this.lockedDirection);
                this.lockedDirection = 0;
                this.callback.onSwipeMove(0);
            } else if (this.dragDirection == 0 && motionEvent.getAction() != MotionEvent.ACTION_CANCEL
                    && SystemClock.elapsedRealtime() - this.downTime < 300) {
                this.callback.onClick();
            }
            this.dragDirection = 0;
        }
    }

    /**
     * Picks the end point, then animates translation from its current value to it before calling
     * onRelease.
     */
    public final void animateBack(View view, MotionEvent motionEvent) {
        int startX = (int) view.getTranslationX();
        int startY = (int) view.getTranslationY();

        int deltaX, deltaY;
        // A dropped drag goes to the callback's target for the last pointer position; without a
        // callback the raw pointer coordinates themselves are the target.
        if (this.dragging) {
            view.setAlpha(this.downAlpha);
            int[] target = this.callback == null ? new int[]{this.downRawX, this.downRawY} : this.callback.computeTarget(view, this.downRawX, this.downRawY);
            // Subtracting layout position and current translation gives the remaining travel, so
            // the final translation puts the view's left/top at the target.
            deltaX = target[0] - view.getLeft() - startX;
            deltaY = target[1] - view.getTop() - startY;
        } else {
            // Outside a drag the pending long press is cancelled so it cannot fire during the
            // return, and the view heads back to translation 0.
            view.removeCallbacks(this.longPressRunnable);
            deltaX = -startX;
            deltaY = -startY;
        }

        // Duration grows with distance up to touchSlop*30 (180 dp): at touchSlop 12 px the cap is
        // 360 px, so a 180 px return gives fraction 0.5 and 175 ms, a zero return 100 ms, and
        // anything past the cap 250 ms.
        float fraction = Math.min(1.0f, Math.max(Math.abs(deltaY), Math.abs(deltaX)) / (this.touchSlop * 30.0f));
        long duration = (long) (100.0f + fraction * 150.0f);

        // The event is recycled after dispatch, so a copy is kept for the release.
        MotionEvent releaseEvent = MotionEvent.obtain(motionEvent);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.addUpdateListener((valueAnimator2) -> {
            float animatedValue = (Float) valueAnimator2.getAnimatedValue();
            view.setTranslationX((int) ((float) deltaX * animatedValue + (float) startX));
            view.setTranslationY((int) ((float) deltaY * animatedValue + (float) startY));
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                onRelease(view, releaseEvent);
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    public DragTouchListener setCallback(DragCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.onPress(view, motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                this.onMove(view, motionEvent);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // performClick runs on both up and cancel before the return animation starts; the
                // callback's onClick is decided separately in onRelease.
                view.performClick();
                this.animateBack(view, motionEvent);
                break;
        }
        return true;
    }
}
