/*
 * Main-thread Handler singleton that shows one Snackbar at a time. show dismisses the current bar
 * at once, stores the new one and posts a show message. displayCurrent adds the view, animates it
 * in and schedules a dismiss message after the bar's duration. dismiss removes the view, fading it
 * out when it is shown, and notifies the bar. current is the state these steps share.
 */
package ui.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;

import timber.log.Timber;

public class SnackbarManager extends Handler {

    private final static int
            MSG_SHOW = 1,
            MSG_DISMISS = 16;

    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public volatile static SnackbarManager instance;

    public Snackbar current;


    public SnackbarManager() {
        // Bound to the main looper, so every message, and with it every view change here, runs on
        // the UI thread.
        super(Looper.getMainLooper());
    }


    public static SnackbarManager getInstance() {
        if (instance == null) {
            synchronized (SnackbarManager.class) {
                if (instance == null) {
                    instance = new SnackbarManager();
                }
            }
        }
        return instance;
    }


    public void show(Snackbar snackbar) {
        // Dropping pending messages first keeps an earlier bar's timer from dismissing the new
        // one.
        removeMessages(MSG_SHOW);
        removeMessages(MSG_DISMISS);
        // The old bar is removed without animation and its callback fires, even when the new bar
        // turns out to be invalid.
        dismiss(false);
        if (snackbar != null && !snackbar.isInvalid()
                && !snackbar.isShown()) {
            this.current = snackbar;
            sendMessage(obtainMessage(MSG_SHOW));
        }
    }


    public final void displayCurrent() {
        if (current != null && !current.isInvalid()
                && !current.isShown()) {
            final ViewGroup parent = current.getParent();
            final View view = current.getView();
            try {
                parent.addView(view);
                animateIn(view);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }, 30);
            } catch (Exception e) {
                Timber.d(e);
            }
            // The timer is scheduled even if adding the view failed, so current is still cleared
            // after the duration.
            sendMessageDelayed(obtainMessage(MSG_DISMISS),
                    current.getDuration());
        }
    }


    public final void animateIn(final View view) {
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        // The bar fades in while sliding up 20px over 180ms.
        final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationY", 20f, 0f);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimator).with(translationAnimator);
        animatorSet.setDuration(180);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    public final void animateOut(final View view, final Runnable endAction) {
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationY", 0f, 20f);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimator).with(translationAnimator);
        animatorSet.setDuration(180);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                endAction.run();
            }
        });
        animatorSet.start();
    }


    public void dismiss(boolean animate) {
        if (current != null && !current.isInvalid()) {
            final ViewGroup parent = current.getParent();
            final View view = current.getView();
            // A view that isn't shown is removed at once, since there is nothing to animate.
            if (current.isShown() && animate) {
                animateOut(view, new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(view);
                    }
                });
            } else {
                parent.removeView(view);
            }
            // The callback fires and current is cleared right away, before any fade-out ends, so a
            // bar shown during the fade-out never touches the leaving view.
            current.notifyDismissed();
            this.current = null;
        }
    }


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW:
                displayCurrent();
                break;
            case MSG_DISMISS:
                // A timeout dismisses with animation, the same path an action click takes.
                dismiss(true);
                break;
            default:
                super.handleMessage(msg);
        }
    }

}
