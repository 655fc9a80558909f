/*
 * Animates a ProgressBar toward caller-supplied values, then fills it, fades it and hides it once
 * the maximum is reached. setProgressWithAnimation scales the value by ten, shows the bar if it is
 * idle, and passes the bar's current position to animateProgress. Each call replaces the previous
 * ValueAnimator. Below an 80% threshold the bar keeps creeping toward that threshold.
 */
package app.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

public class ProgressAnimator {
    public final int threshold;
    public final int scaledMax;
    /**
     * 0 while the bar is hidden and idle, 1 while it is visible; only the completion animation's
     * end listener sets it back to 0.
     */
    public int state;
    public ValueAnimator animator;
    public final ProgressBar progressBar;

    public ProgressAnimator(ProgressBar progressBar) {
        if (progressBar == null) {
            throw new NullPointerException("progressBar can not be null");
        }
        progressBar.setVisibility(View.GONE);
        this.progressBar = progressBar;
        state = 0;
        // progress is kept at ten times the resolution for smoother animation
        scaledMax = progressBar.getMax() * 10;
        progressBar.setMax(scaledMax);
        // Eighty percent of scaledMax: a bar max of 100 gives scaledMax 1000 and threshold 800.
        threshold = (scaledMax / 10) * 8;
    }

    public final void animateProgress(int progress, final int current, boolean jump) {

        // Skips small steps: with scaledMax 1000, a move from 400 to 500 (a gap under 125) is
        // dropped, but completion or a start from 0 always animates.
        if (progress < scaledMax && current != 0 && Math.abs(progress - current) < (scaledMax / 8)) {
            return;
        }

        if (animator != null) {
            // Listeners are removed before cancel so the old completion listener cannot hide the
            // bar and reset state.
            animator.removeAllListeners();
            animator.cancel();
            progressBar.setAlpha(1f);
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        long duration = Math.abs(current - progress);

        if (progress < threshold) {

            if (!jump && current >= progress) {
                // Slow crawl toward the threshold at 30 ms per unit: from 500 with threshold 800
                // it runs 9000 ms, eased by the squared ratio.
                duration = Math.abs(threshold - current) * 30;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();
                        progressBar.setProgress((int) (current + Math.pow(ratio, 2) * (Math.abs(threshold - current))));
                    }
                });
            } else {
                long totalDuration = Math.abs(threshold - progress) * 30 + duration;
                // The first term reaches the target at 1/rr of the run: from 200 to 400 with
                // threshold 800 gives 12200 ms and rr 61, while the second term carries the bar on
                // to 800.
                final float rr = (float) totalDuration / duration;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();
                        progressBar.setProgress((int) (current + Math.min(rr * ratio, 1f) * (progress - current)
                                + ratio * Math.abs(threshold - progress)));
                    }
                });
                duration = totalDuration;
            }

        } else if (progress < scaledMax) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (float) animation.getAnimatedValue();
                    progressBar.setProgress((int) (current + ratio * (progress - current)));
                }
            });

        } else {

            // Completion takes half the distance-based time while the bar fills to scaledMax and
            // fades out.
            duration /= 2;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (float) animation.getAnimatedValue();
                    progressBar.setProgress((int) (current + (scaledMax - current) * ratio));
                    progressBar.setAlpha(1 - ratio);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                    // Back to idle, so the next call below the maximum shows the bar again.
                    state = 0;
                }
            });
        }

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    public void setProgress2(int progress) {
        setProgressWithAnimation(progress, false);
    }

    public void setProgressWithAnimation(final int p, boolean fast) {

        int progress = p * 10;

        if (state == 0 && progress < scaledMax) {
            progressBar.setAlpha(1.0f);
            progressBar.setVisibility(View.VISIBLE);
            state = 1;
        }

        // A completion request that arrives while idle leaves state at 0 and does nothing.
        if (state != 0) {
            animateProgress(progress, progressBar.getProgress(), fast);
        }
    }
}
