/*
 * Fluent builder whose public fields describe a GradientDrawable. build turns them into a plain
 * shape, a ripple over that shape, or a pressed/focused state list. Transparent means "unset" for
 * the ripple and focus colors, so a transparent ripple or focus color cannot be requested. Every
 * variant comes from createDrawable with the same shape, radii, size and stroke, differing only in
 * fill color.
 */
package app.ui.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

public class ShapeBuilder {

    public int shape = GradientDrawable.RECTANGLE;
    /**
     * Eight values: an x and a y radius for each corner, in the order top-left, top-right,
     * bottom-right, bottom-left, as setCornerRadii fills them.
     */
    public final float[] cornerRadii = new float[8];

    public int color = Color.TRANSPARENT;
    public int rippleColor = Color.TRANSPARENT;
    public int focusedColor = Color.TRANSPARENT;

    public int strokeColor = Color.TRANSPARENT;
    public int strokeWidth = 0;

    /**
     * Width then height in pixels; when both are zero, createDrawable sets no size.
     */
    public final int[] size = new int[2];


    public ShapeBuilder() {
    }


    public Drawable build() {
        // With neither extra color set, the plain shape is returned.
        if (rippleColor == Color.TRANSPARENT
                && focusedColor == Color.TRANSPARENT) {
            return createDrawable(shape, color, cornerRadii, size, strokeColor, strokeWidth);
        }

        // On the ripple path the mask is the same shape in opaque black, so the ripple is clipped
        // to it. focusedColor is ignored on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && rippleColor != Color.TRANSPARENT) {
            final Drawable mask = createDrawable(shape, Color.BLACK, cornerRadii, size, strokeColor, strokeWidth);
            final Drawable content = createDrawable(shape, color, cornerRadii, size, strokeColor, strokeWidth);
            return new RippleDrawable(ColorStateList.valueOf(this.rippleColor), content, mask);
        } else {
            // Below API 21, or when only a focus color is set, a state list is used. Its sets are
            // matched in the order added, so pressed wins over focused and the plain enabled state
            // comes last. Each set requires state_enabled, so a disabled view matches none of
            // them.
            final StateListDrawable d = new StateListDrawable();
            if (rippleColor != Color.TRANSPARENT) {
                final Drawable pressed = createDrawable(shape, rippleColor, cornerRadii, size, strokeColor, strokeWidth);
                d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressed);
            }
            if (focusedColor != Color.TRANSPARENT) {
                final Drawable focused = createDrawable(shape, focusedColor, cornerRadii, size, strokeColor, strokeWidth);
                d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
            }
            final Drawable drawable = createDrawable(shape, color, cornerRadii, size, strokeColor, strokeWidth);
            d.addState(new int[]{android.R.attr.state_enabled}, drawable);
            return d;
        }
    }

    public final GradientDrawable createDrawable(int shape,
                                            int color, float[] cornerRadii,
                                            int[] size, int strokeColor, int strokeWidth) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        if (cornerRadii != null) {
            drawable.setCornerRadii(cornerRadii);
        }
        if (size != null && (size[0] != 0 || size[1] != 0)) {
            drawable.setSize(size[0], size[1]);
        }
        // The stroke is drawn only for a positive width; strokeColor alone has no effect.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    public ShapeBuilder setRadius(float radius) {
        return setCornerRadii(radius, radius, radius, radius);
    }

    /**
     * @param top    radius of the top left and top right corners
     * @param bottom radius of the bottom right and bottom left corners
     */
    public ShapeBuilder setRadiusXY(float top, float bottom) {
        // For example, setRadiusXY(8, 0) fills cornerRadii with 8,8,8,8,0,0,0,0, which rounds only
        // the top edge.
        return setCornerRadii(top, top, bottom, bottom);
    }

    public ShapeBuilder setCornerRadii(float topLeft, float topRight,
                                       float bottomRight, float bottomLeft) {
        // Both entries of each pair get the same value, so corners are circular rather than
        // elliptical.
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topLeft;

        cornerRadii[2] = topRight;
        cornerRadii[3] = topRight;

        cornerRadii[4] = bottomRight;
        cornerRadii[5] = bottomRight;

        cornerRadii[6] = bottomLeft;
        cornerRadii[7] = bottomLeft;
        return this;
    }

    /**
     * @param shape value may be one of
     *              {@link GradientDrawable#RECTANGLE},
     *              {@link GradientDrawable#OVAL},
     *              {@link GradientDrawable#LINE},
     *              {@link GradientDrawable#RING}.
     */
    public ShapeBuilder setShape(int shape) {
        this.shape = shape;
        return this;
    }

    public ShapeBuilder setSize(int width, int height) {
        size[0] = width;
        size[1] = height;
        return this;
    }

    public ShapeBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public ShapeBuilder setFocusedColor(int focusedColor) {
        this.focusedColor = focusedColor;
        return this;
    }

    public ShapeBuilder setRippleColor(int color) {
        this.rippleColor = color;
        return this;
    }

    public ShapeBuilder setStrokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public ShapeBuilder setStrokeWidth(int width) {
        this.strokeWidth = width;
        return this;
    }

}
