/*
 * Replaces RecyclerView's glow with a stretch: each edge effect scales the RecyclerView itself
 * along the pull axis, anchored at the pulled edge, and springs the scale back to 1. Pulls change
 * the scale directly and cancel any running spring, while releases and absorbed flings start a new
 * spring. All edge effects made for one RecyclerView write to that view's scale and pivot.
 */
package ui.overscroll;

import android.graphics.Canvas;
import android.widget.EdgeEffect;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.RecyclerView;

public class OverscrollEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

    private static final float SCALE_MAX = 1.8f;
    private static final float SIDE_SCALE_MIN = 0.05f;
    private static final float SIDE_EDGE_EFFECT_MIN = 0.15f;

    @Override
    public EdgeEffect createEdgeEffect(final RecyclerView recyclerView, int direction) {
        return new EdgeEffect(recyclerView.getContext()) {

            public SpringAnimation animation = null;
            public boolean atEdge = false;

            @Override
            public boolean draw(Canvas canvas) {
                // Nothing is drawn; the visible effect is the view's scale.
                return false;
            }

            @Override
            public void onAbsorb(int velocity) {
                super.onAbsorb(velocity);
                setPivot();
                // The start scale comes from fling speed and is capped at 1.05. For a velocity of
                // 2000, 2000 / 20000 * 0.25 = 0.025 gives a spring from 1.025 back to 1.
                float side = Math.min(SIDE_SCALE_MIN, velocity / 20000f * 0.25f);
                if (animation != null) {
                    animation.cancel();
                }
                animation = createSpring();
                animation.setStartValue(side + 1f);
                animation.start();
            }

            @Override
            public void onPull(float deltaDistance) {
                super.onPull(deltaDistance);
                applyPull(deltaDistance);
            }

            @Override
            public void onPull(float deltaDistance, float displacement) {
                super.onPull(deltaDistance, displacement);
                applyPull(deltaDistance);
            }

            @Override
            public void onRelease() {
                super.onRelease();
                atEdge = false;
                if (getScale() != 1f) {
                    animation = createSpring();
                    animation.start();
                }
            }

            @Override
            public boolean isFinished() {
                // Reports finished whenever no spring is running, whatever the current scale.
                return animation == null || !animation.isRunning();
            }

            // Maps the current pivot to RecyclerView's direction constants (left 0, top 1, right
            // 2, bottom 3), so applyPull can tell whether the pivot sits at this effect's edge.
            public final int getSide() {
                if (isHorizontal()) {
                    return recyclerView.getPivotX() == 0 ? 0 : 2;
                } else {
                    return recyclerView.getPivotY() == 0 ? 1 : 3;
                }
            }

            public final float getScale() {
                return isHorizontal() ? recyclerView.getScaleX() : recyclerView.getScaleY();
            }

            public final void setScale(float scale) {
                // The scale is kept between 0.5 and 1.8.
                scale = Math.min(SCALE_MAX, Math.max(scale, 0.5f));
                if (isHorizontal()) {
                    recyclerView.setScaleX(scale);
                } else {
                    recyclerView.setScaleY(scale);
                }
            }

            public final boolean isHorizontal() {
                return direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT;
            }

            public final void applyPull(float pullDistance) {
                float currentScale = getScale();

                // The pivot moves to this edge only when a pull starts from rest, so a pull made
                // during another edge's stretch first shrinks that stretch.
                if (!atEdge && currentScale == 1f) {
                    atEdge = true;
                    setPivot();
                }

                // On this effect's edge the growth slows as the scale nears 1.05; otherwise the
                // pull shrinks the scale toward 1. At scale 1 with a pull of 0.1: (1.05 - 1) /
                // 0.05 = 1, and 1 * 0.1 * 0.15 gives a scale of 1.015.
                float animatorScale = getSide() == direction ? 1.05f - currentScale : -(currentScale - 1f);
                animatorScale /= SIDE_SCALE_MIN;

                float delta = animatorScale * pullDistance * SIDE_EDGE_EFFECT_MIN;

                if (delta != 0f) {
                    setScale(currentScale + delta);
                }

                if (animation != null) {
                    animation.cancel();
                }
            }

            public final void setPivot() {
                if (isHorizontal()) {
                    recyclerView.setPivotX(direction == DIRECTION_LEFT ? 0 : recyclerView.getWidth());
                } else {
                    recyclerView.setPivotY(direction == DIRECTION_TOP ? 0 : recyclerView.getHeight());
                }
            }

            public final SpringAnimation createSpring() {
                // With no start value set, the spring starts from the view's current scale and
                // settles at 1.
                float spring = 1f;
                SpringAnimation animation = new SpringAnimation(recyclerView, isHorizontal() ? DynamicAnimation.SCALE_X : DynamicAnimation.SCALE_Y)
                        .setSpring(new SpringForce()
                                .setFinalPosition(spring)
                                .setDampingRatio(0.75f)
                                .setStiffness(200));
                return animation;
            }
        };
    }
}
