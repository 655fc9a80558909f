/*
 * A base fragment that places subclass content inside a full-size FrameLayout, using the gravity,
 * width and height read from arguments in onAttach. The background is a rounded shape whose corner
 * radii depend on whether the content is pinned to the bottom and on the homepage flag. setGravity
 * moves live content by fading it out for 120ms, re-adding it with new params and fading it back
 * in. It also writes the new gravity into the arguments so a recreated fragment keeps it. Enter
 * and exit use an Animator that slides and fades from the pinned edge.
 */
package app.findbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ui.theme.ThemeDrawables;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import androidx.core.view.ViewCompat;

import mark.viz.gp.R;

public abstract class GravityFragment extends Fragment {
    /**
     * These are the defaults used when the arguments lack a key; they are overwritten in onAttach.
     */
    public int gravity = Gravity.END | Gravity.BOTTOM;
    public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    public boolean isHomepage = false;
    public ViewGroup container;
    public View content;

    /**
     * Runs as the end action of the fade-out. Removing and re-adding the view is how the new
     * gravity takes effect. The background is rebuilt because the radius split depends on the
     * gravity, then alpha returns to 1.
     */
    private void relayoutWithGravity(int newGravity) {
        //Step 2: Add fragment to new layout param with current width and height
        container.removeView(content);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            width, height, newGravity
        );

        container.addView(content, params);

        int radius = ThemeDrawables.getDefaultCornerRadius(requireContext());
        boolean isBottomGravity = (newGravity & Gravity.BOTTOM) == Gravity.BOTTOM;

        Drawable drawable = new ShapeBuilder()
            .setColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001d))
            .setRadiusXY(
                isBottomGravity ? radius : 0,
                isBottomGravity ? 0 : radius
            )
            .build();

        ViewUtils.setBackground(content, drawable);

        ViewCompat.animate(content)
            .alpha(1f)
            .setDuration(120L)
            .start();
    }

    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Without a view there is nothing to animate, so null is returned.
        if (getView() == null) {
            return null;
        }

        boolean isBottomGravity = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
        final View view = getView();

        ObjectAnimator alpha = enter ?
            ObjectAnimator.ofFloat(view, "alpha", 0, 1) :
            ObjectAnimator.ofFloat(view, "alpha", 1, 0);

        // The content slides 120px from below when pinned to the bottom and from above otherwise;
        // exit reverses the same path.
        ObjectAnimator translation = enter ?
            ObjectAnimator.ofFloat(getView(), "translationY", isBottomGravity ? 120.0f : -120.0f, 0) :
            ObjectAnimator.ofFloat(getView(), "translationY", 0, isBottomGravity ? 120.0f : -120.0f);

        AnimatorSet set = new AnimatorSet();
        set.play(alpha)
            .with(translation);

        set.setDuration(160);
        set.setInterpolator(new AccelerateInterpolator());

        return set;
    }

    /**
     * Returning null makes the fragment framework fall through to onCreateAnimator.
     */
    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned root is a new FrameLayout. The framework's parent container is passed on
        // only to createContentView.
        this.container = new FrameLayout(requireContext());
        content = createContentView(inflater, container, savedInstanceState);

        ViewGroup.LayoutParams containerParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.container.setLayoutParams(containerParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            width, height, gravity
        );

        this.container.addView(content, contentParams);

        int radius = ThemeDrawables.getDefaultCornerRadius(requireContext());
        boolean isBottomGravity = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
        ShapeBuilder shapeBuilder = new ShapeBuilder();

        // The two radius arguments are chosen by flag. On the homepage both are the radius.
        // Otherwise a bottom-pinned view gets (radius, 0) and a top-pinned view gets (0, radius).
        Drawable drawable = shapeBuilder
            .setColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr001d))
            .setRadiusXY(
                !isHomepage && !isBottomGravity ? 0 : radius,
                isHomepage || !isBottomGravity ? radius : 0
            )
            .build();

        ViewUtils.setBackground(content, drawable);
        return this.container;
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * An unchanged gravity is ignored. Before the view exists the call is dropped without storing
     * the value, so an initial gravity must come through the arguments.
     */
    public void setGravity(int gravity) {
        if (this.gravity == gravity) {
            return;
        } else if (container == null) {
            return;
        } else if (content == null) {
            return;
        }

        //Step 1: Hide for 120ms
        this.gravity = gravity;
        if (getArguments() != null) {
            getArguments().putInt("gravity", this.gravity);
        }

        ViewCompat.animate(content)
            .alpha(0f)
            .setDuration(120L)
            .withEndAction(() -> relayoutWithGravity(gravity))
            .start();

    }

    /**
     * Null or empty arguments keep the field defaults. Each missing key keeps its current value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle params = getArguments();
        if (params == null || params.isEmpty()) {
            return;
        }

        gravity = params.getInt("gravity", gravity);
        width = params.getInt("width", width);
        height = params.getInt("height", height);
        isHomepage = params.getBoolean("homepage", isHomepage);
    }
}
