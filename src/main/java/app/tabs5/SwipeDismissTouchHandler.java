/*
 * Turns the touch events passed to onTouch into swipe gestures on an attached view and reports
 * them through SwipeCallback. attachView must run before touches arrive, because the threshold,
 * the slops and the view that is moved and faded all come from it. Each gesture's first tracked
 * move classifies it as horizontal or not. A horizontal gesture drags the view and on release
 * either animates it back or fades it and reports the swipe; any other gesture can report an up or
 * down flick.
 */
package app.tabs5;

import android.animation.ObjectAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import timber.log.Timber;
import app.ui.util.ViewUtils;

public class SwipeDismissTouchHandler {
    public SwipeCallback callback;

    public View view;

    /**
     * States: -1 is undecided until the first tracked move, 0 is not horizontal, and 1 is
     * horizontal. Only ACTION_DOWN returns to -1, so a gesture is classified once.
     */
    private static final int SWIPE_STATE_PRE = -1;

    private static final int SWIPE_STATE_NONE = 0;

    private static final int SWIPE_STATE_HORIZONTAL = 1;

    public int viewWidth = 0;

    public int swipeState = SWIPE_STATE_PRE;

    public int downRawX, downRawY, totalDx, totalDy;

    public int initialRawX, initialRawY;

    public int swipeThreshold;

    public boolean tracking = false;

    /**
     * Size of the view passed to onTouch, captured at the first touch and kept until reset()
     * clears both fields. Only the width is used, to place the view for a negative-x swipe.
     */
    public int cachedHeight = 0;

    public int cachedWidth = 0;

    public int currentTranslation = 0, targetTranslation = 0;

    public int touchFlags = 0;

    public int touchSlop = 1;

    public int minSpeedSlop = 4;

    public long lastEventTime;

    public interface SwipeCallback {

        int getSwipeFlags();

        void onTouchDown(int x, int y);

        void onSwipeStart(View view, int direction);

        void onSwiped(int direction);

        boolean canSwipe();

    }

    // Direction flags: 1 = swipe toward positive x, 2 = toward negative x, 4 = up, 8 = down
    public final boolean hasFlag(int flag) {
        return (this.touchFlags & flag) == flag;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.callback == null || view == null || motionEvent == null) {
            return false;
        }
        if (this.cachedHeight == 0 && this.cachedWidth == 0) {
            this.cachedHeight = view.getHeight();
            this.cachedWidth = view.getWidth();
        }
        final int eventAction = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN: {
                this.touchFlags = this.callback.getSwipeFlags();
                this.tracking = false;
                this.downRawX = (int) motionEvent.getRawX();
                this.downRawY = (int) motionEvent.getRawY();
                this.initialRawX = this.downRawX;
                this.initialRawY = this.downRawY;
                this.callback.onTouchDown((int) motionEvent.getX(), (int) motionEvent.getY());
                this.totalDx = 0;
                this.totalDy = 0;
                this.swipeState = SWIPE_STATE_PRE;
                this.view.setAlpha(1f);
                this.view.setTranslationX(0f);
                this.lastEventTime = SystemClock.elapsedRealtime();
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (this.swipeState == SWIPE_STATE_HORIZONTAL) {
                    // A second finger cancels the swipe for the rest of the gesture: the view
                    // snaps back and the state stays 0 until the next down.
                    this.view.setTranslationX(0);
                }
                this.swipeState = SWIPE_STATE_NONE;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!this.tracking) {
                    // Until canSwipe returns true, each move only asks again and discards its
                    // distance. The down position is kept, so the first tracked move's delta
                    // covers everything since the down.
                    this.tracking = this.callback.canSwipe();
                    this.totalDx = this.totalDy = 0;
                } else {
                    long elapsedTime = SystemClock.elapsedRealtime() - this.lastEventTime;
                    int dx = (int) (motionEvent.getRawX() - this.downRawX);
                    int dy = (int) (motionEvent.getRawY() - this.downRawY);
                    this.downRawX = (int) motionEvent.getRawX();
                    this.downRawY = (int) motionEvent.getRawY();

                    if (this.swipeState == SWIPE_STATE_PRE) {
                        float speedX = (float) dx / Math.max(1, elapsedTime);
                        float speedY = (float) dy / Math.max(1, elapsedTime);
                        this.lastEventTime = SystemClock.elapsedRealtime();
                        Timber.d("detecting, move, dx: %d, dy: %d, speed x: %.2f, speed y: %.2f", dx,
                                dy, speedX, speedY);
                        // Example: dx 30 and dy 5 over 20 ms give 1.5 px/ms, above 0.5. With
                        // minSpeedSlop 11 px, 30 > 5 + 11, so a positive-x swipe starts if flag 1
                        // is allowed. Failing any test makes the gesture state 0.
                        if (Math.abs(speedX) > Math.abs(speedY) && Math.abs(speedX) > 0.5f
                                && Math.abs(dx) > Math.abs(dy) + this.minSpeedSlop
                                && hasFlag(dx > 0 ? 1 : 2)) {
                            this.swipeState = SWIPE_STATE_HORIZONTAL;

                            // The view jumps to a start offset: -10 for positive x, or past the
                            // cached width plus the attached width for negative x. Later deltas
                            // move it from there.
                            this.targetTranslation = dx > 0 ? -10 : this.cachedWidth + this.viewWidth + 10;
                            this.callback.onSwipeStart(this.view, dx > 0 ? 1 : 2);
                            this.currentTranslation = this.targetTranslation;
                            this.view.setTranslationX(this.currentTranslation);
                        } else {
                            this.swipeState = SWIPE_STATE_NONE;
                        }
                        Timber.d("direction: %d", this.swipeState);
                    }
                    if (this.swipeState == SWIPE_STATE_HORIZONTAL) {
                        dx = 80 * dx / 100;
                    }
                    // The view moves at 80% of the finger, so 30 px becomes 24, and the total is
                    // capped at ±swipeThreshold: with threshold 400 and a total of 390, a delta of
                    // 24 is cut to 10.
                    if (this.totalDx + dx > this.swipeThreshold && dx > 0) {
                        dx = this.swipeThreshold - this.totalDx;
                    } else if (this.totalDx + dx < -this.swipeThreshold && dx < 0) {
                        dx = -this.swipeThreshold - this.totalDx;
                    }
                    // Once the total has a sign it cannot cross back through zero; a delta that
                    // would reach or pass zero is dropped.
                    if ((this.totalDx > 0 && this.totalDx + dx <= 0)
                            || (this.totalDx < 0 && this.totalDx + dx >= 0)) {
                        dx = 0;
                    }
                    if (this.swipeState == SWIPE_STATE_HORIZONTAL) {
                        dy = 0;
                    }
                    if (this.swipeState == SWIPE_STATE_HORIZONTAL) {
                        this.currentTranslation += dx;
                        this.view.setTranslationX(this.currentTranslation);
                    }
                    this.totalDx += dx;
                    this.totalDy += dy;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                this.tracking = false;

                if (this.swipeState == SWIPE_STATE_HORIZONTAL) {
                    ObjectAnimator animator;
                    float duration = 1f;
                    // Below the threshold the view animates from its current offset back to the
                    // start offset, over a time scaled by distance: a total of 200 with threshold
                    // 400 gives 150 ms. Reaching the threshold fades the view out over 300 ms and
                    // reports direction 1 or 2.
                    if (Math.abs(this.totalDx) < this.swipeThreshold) {
                        duration = (float) Math.abs(this.totalDx) / this.swipeThreshold;
                        animator = ObjectAnimator.ofFloat(this.view, "translationX", this.currentTranslation, this.targetTranslation);
                    } else {
                        animator = ObjectAnimator.ofFloat(this.view, "alpha", 1f, 0f);
                        if (this.totalDx >= this.swipeThreshold) {
                            this.callback.onSwiped(1);
                        } else if (this.totalDx <= -this.swipeThreshold) {
                            this.callback.onSwiped(2);
                        }
                    }
                    animator.setDuration((int) (duration * 300f)).start();
                } else {
                    // Other gestures measure the whole vertical distance from the first down.
                    // Beyond three touch slops, 36 dp after attachView, in an allowed direction, 8
                    // is reported for down and 4 for up.
                    int dy = (int) motionEvent.getRawY() - this.initialRawY;
                    if (Math.abs(dy) > this.touchSlop * 3 && hasFlag(dy > 0 ? 8 : 4)) {
                        this.callback.onSwiped(dy > 0 ? 8 : 4);
                    }
                }
                break;
            }
        }
        // Returns false for every event, so the handler never marks a touch as consumed.
        return false;
    }

    public SwipeDismissTouchHandler setCallback(SwipeCallback callback) {
        this.callback = callback;
        return this;
    }

    public SwipeDismissTouchHandler attachView(View view) {
        this.view = view;
        // The threshold is four fifths of the width at attach time, so 500 px gives 400; a view
        // not yet laid out gives 0.
        this.swipeThreshold = (this.viewWidth = view.getWidth()) * 4 / 5;
        this.view.setVisibility(View.VISIBLE);
        this.touchSlop = ViewUtils.dpToPx(view.getContext(), 12);
        this.minSpeedSlop = ViewUtils.dpToPx(view.getContext(), 4);
        return this;
    }

    public void reset() {
        this.cachedHeight = 0;
        this.cachedWidth = 0;
        if (this.view != null) this.view.setTranslationX(0);
    }

}
