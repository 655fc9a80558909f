/*
 * Shows three tinted image buttons in a row on a rounded, theme-colored background and reports
 * their clicks to one ControlCallback as integer action codes. setPlaying keeps the buttons in
 * step with playback: it spins the first button, swaps the second button's icon and description,
 * and hides the third while playing. The bar can also be dragged vertically inside its parent.
 * onInterceptTouchEvent takes mostly-vertical gestures away from the buttons, and onTouchEvent
 * then shifts translationY while keeping edgeMargin from the parent's top and bottom.
 */
package app.tabs5;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.anchor.ViewAnchor;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class PlayerControlBar extends LinearLayout {

    /**
     * Receives integer action codes from the three button listeners; while no callback is set,
     * clicks do nothing.
     */
    public interface ControlCallback {

        void onControlAction(int action);

    }

    public ControlCallback callback;

    public ImageView playButton, playPauseButton, closeButton;

    public ObjectAnimator rotationAnimator;

    /**
     * Only changed through setPlaying, which returns early when the value is the same; the second
     * button's click reads it to pick its code.
     */
    public boolean playing;

    public int edgeMargin;

    /**
     * Last raw touch position, written by both touch methods. onTouchEvent overwrites it after
     * each handled event, so each move applies only the distance since the previous one.
     */
    public float downX, downY;

    public PlayerControlBar(Context context) {
        this(context, null);
    }

    public PlayerControlBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout();
    }

    private void onStopClick(View v) {
        if (this.callback != null) {
            this.callback.onControlAction(4);
        }
    }

    private void onPlayPauseClick(View v) {
        if (this.callback != null) {
            // While playing this sends 2, otherwise 1; the first button always sends 4 and the
            // third always sends 3.
            int action = PlayerControlBar.this.playing ?
                            2 : 1;
            this.callback.onControlAction(action);
        }
    }

    private void onNextClick(View v) {
        if (this.callback != null) {
            this.callback.onControlAction(3);
        }
    }

    public final void buildLayout() {
        // Vertical drag limit, applied at both the top and the bottom of the parent: 4 dp plus one
        // dimension plus the larger of two others.
        this.edgeMargin =
                ViewUtils.dpToPx(getContext(), 4) +
                        ResourceUtils.getDimen(getContext(), R.dimen.dimen0049) +
                        Math.max(
                                ResourceUtils.getDimen(getContext(), R.dimen.dimen0055),
                                ResourceUtils.getDimen(getContext(), R.dimen.dimen0001)
                        );

        this.setOrientation(HORIZONTAL);

        final int radius = ResourceUtils.getDimen(getContext(), R.dimen.dimen002b);
        Drawable background = new ShapeBuilder()
                .setColor(ThemeUtils.resolveThemeData(getContext(), R.attr.attr001c))
                .setCornerRadii(0, radius, radius, 0)
                .build();
        ViewUtils.setBackground(this, background);

        final int playButtonSizeDp = 36;
        final int playButtonMarginHorizontalDp = 6;

        // The second and third buttons share the first button's 36 dp size but pass 7 dp instead
        // of 6 to setPaddingUnit.
        final int assBtnSizeDp = playButtonSizeDp;
        final int assBtnMarginHorizontalDp = playButtonMarginHorizontalDp + 1;

        this.playButton = new ViewAnchor<>(new ImageView(getContext()),
                new LinearLayout.LayoutParams(
                        ViewUtils.dpToPx(getContext(), playButtonSizeDp),
                        ViewUtils.dpToPx(getContext(), playButtonSizeDp)))
                .setPaddingUnit(0, ViewUtils.dpToPx(getContext(), playButtonMarginHorizontalDp))
                .setContentDescriptionRes(R.string.str0284)
                .apply(view -> {
                    view.setImageResource(R.drawable.draw0076);
                    ViewStyles.tintImageAccent(view);
                })
                .getView();

        this.playPauseButton = new ViewAnchor<>(new ImageView(getContext()),
                new LinearLayout.LayoutParams(
                        ViewUtils.dpToPx(getContext(), assBtnSizeDp),
                        ViewUtils.dpToPx(getContext(), assBtnSizeDp)))
                .setPaddingUnit(0, ViewUtils.dpToPx(getContext(), assBtnMarginHorizontalDp))
                .apply(view -> {
                    view.setImageResource(R.drawable.draw001c);
                    ViewStyles.tintImageAccent(view);
                })
                .getView();

        this.closeButton = new ViewAnchor<>(new ImageView(getContext()),
                new LinearLayout.LayoutParams(
                        ViewUtils.dpToPx(getContext(), assBtnSizeDp),
                        ViewUtils.dpToPx(getContext(), assBtnSizeDp)))
                .setPaddingUnit(0, ViewUtils.dpToPx(getContext(), assBtnMarginHorizontalDp))
                .setContentDescriptionRes(R.string.str030b)
                .apply(view -> {
                    view.setImageResource(R.drawable.draw002a);
                    ViewStyles.tintImageAccent(view);
                })
                .getView();

        this.playButton.setOnClickListener(this::onStopClick);
        this.playPauseButton.setOnClickListener(this::onPlayPauseClick);
        this.closeButton.setOnClickListener(this::onNextClick);

        this.addView(this.playButton);
        this.addView(this.playPauseButton);
        this.addView(this.closeButton);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getRawX(), moveY = ev.getRawY();
                // A gesture is only taken from the child buttons once it has moved further
                // vertically than horizontally since the down event; taps and horizontal moves
                // still reach the buttons.
                if (Math.abs(moveX - downX) < Math.abs(moveY - downY)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewGroup vp = (ViewGroup) getParent();
        // A detached bar ignores touches, because the clamp needs the parent's height.
        if (vp == null) return false;
        float moveX = event.getRawX(), moveY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                float dy = moveY - downY;
                int cpHeight = vp.getHeight();
                float ty = getTranslationY();
                // The bar keeps edgeMargin from both parent edges. With a 1000 px parent, a 60 px
                // bar and a 50 px margin, translationY stays within 50..890; if the parent is too
                // short for both margins, the lower bound wins.
                setTranslationY(Math.max(edgeMargin, Math.min(ty + dy, cpHeight - getHeight() - edgeMargin)));
                break;

            default:
                // Up, cancel and other actions are consumed without updating the last position;
                // the next down resets it.
                return true;
        }
        downX = moveX;
        downY = moveY;
        return true;
    }

    public void setCallback(ControlCallback callback) {
        this.callback = callback;
    }

    public void setPlaying(boolean playing) {
        if (this.playing == playing) return;
        this.playing = playing;

        if (this.playing) {
            if (this.rotationAnimator == null) {
                // The spin starts from the button's current rotation. A pause leaves the button
                // where it stopped, and the next start continues from that angle. Each cycle turns
                // 360 degrees in 3 seconds at constant speed and repeats until cancelled.
                this.rotationAnimator = ObjectAnimator.ofFloat(this.playButton, "rotation",
                        this.playButton.getRotation(), this.playButton.getRotation() + 360);
                this.rotationAnimator.setDuration(3000);
                this.rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                this.rotationAnimator.setInterpolator(new LinearInterpolator());
                this.rotationAnimator.start();
            }
        } else {
            if (this.rotationAnimator != null) {
                if (this.rotationAnimator.isStarted()) {
                    this.rotationAnimator.cancel();
                }
                this.rotationAnimator = null;
            }
        }

        this.playPauseButton.setImageResource(playing ? R.drawable.draw006e : R.drawable.draw0070);
        this.playPauseButton.setContentDescription(getContext().getString(
                playing ? R.string.str010c : R.string.str010d
        ));

        final int closeButtonVisibility = playing ? GONE : VISIBLE;
        if (this.closeButton.getVisibility() != closeButtonVisibility) {
            this.closeButton.setVisibility(closeButtonVisibility);
        }
    }
}
