/*
 * Wraps a single view together with a layout params object and exposes chained setters for size,
 * margins, padding, gravity, RelativeLayout rules, background and a few view properties. The
 * constructor picks the params, attaches them to the view once, and records which params
 * subclasses they belong to as bit flags. Setters that need a particular subclass check those
 * flags first and throw UnsupportedOperationException when they are missing. The Unit variants
 * convert a dimension with toPixels, using the view's display metrics, before calling the pixel
 * setter, and every setter returns this so calls can be chained.
 */
package app.anchor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 包装 child 以支持父为 相对布局、线性布局等为父布局时更方便的属性修改(如：margin)
 */
public class ViewAnchor<T extends View> {

    /**
     * Single-bit masks that setRules tests in ascending order. Each bit maps to one case in
     * applyEdgeRule, and bits above 256 in a caller's flag are never examined.
     */
    private static final int[] flagValues = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256};

    /**
     * Shared with the view from construction on. Setters change its fields directly and never call
     * setLayoutParams again.
     */
    private final ViewGroup.LayoutParams layoutParams;
    private final T view;
    /**
     * Computed once in the constructor from instanceof checks and never changed afterwards.
     */
    private int layoutFlags; // kinds of layout params the wrapped params support

    /**
     * The bits combine. RelativeLayout and LinearLayout params both extend MarginLayoutParams, so
     * relative params give layoutFlags 3 and linear params give 5.
     */
    private static final int FLAG_MARGINS_SUPPORT = 1;
    private static final int FLAG_RELATIVE_SUPPORT = 2;
    private static final int FLAG_LINEAR_SUPPORT = 4;

    /**
     * Callback that apply hands the wrapped view to, for changes no dedicated setter covers.
     */
    public interface ViewAction<V> {
        void apply(V view);
    }

    public ViewAnchor(T view, ViewGroup.LayoutParams layoutParams) {
        if (view == null) {
            throw new NullPointerException("Can not initial ViewAnchor<T> with a null view");
        }
        this.view = view;
        // A null argument is replaced by WRAP_CONTENT MarginLayoutParams, which gets only the
        // margin flag. Margins then work, but setWeight, setRules, setCenter and
        // setAlignWithParent will throw.
        this.layoutParams = layoutParams != null ? layoutParams
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (this.layoutParams instanceof RelativeLayout.LayoutParams) {
            layoutFlags |= FLAG_RELATIVE_SUPPORT;
        }
        if (this.layoutParams instanceof ViewGroup.MarginLayoutParams) {
            layoutFlags |= FLAG_MARGINS_SUPPORT;
        }
        if (this.layoutParams instanceof LinearLayout.LayoutParams) {
            layoutFlags |= FLAG_LINEAR_SUPPORT;
        }
        // The params are attached before any setter runs, so later field writes land on the object
        // the view already holds.
        this.view.setLayoutParams(this.layoutParams);
    }


    /**
     * 每次都有返回自身的好处是可以链式调用
     */

    public ViewAnchor<T> apply(ViewAction<T> action) {
        // A null action is ignored rather than failing, so the chain keeps going.
        if (action != null) {
            action.apply(view);
        }
        return this;
    }

    public ViewAnchor<T> setWeight(float weight) {
        // Throws unless the params are LinearLayout.LayoutParams (flag 4).
        checkFlags(FLAG_LINEAR_SUPPORT);
        ((LinearLayout.LayoutParams) this.layoutParams).weight = weight;
        return this;
    }

    public ViewAnchor<T> setWidth(int px) {
        // Takes raw pixels or a negative constant such as MATCH_PARENT. No flag check is needed
        // because every LayoutParams has a width.
        this.layoutParams.width = px;
        return this;
    }

    public ViewAnchor<T> setWidthUnit(int unit, int dimen) {
        // Dimens of -1 or -2 skip conversion in toPixels, so MATCH_PARENT and WRAP_CONTENT can be
        // passed with any unit.
        return setWidth(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setHeight(int px) {
        this.layoutParams.height = px;
        return this;
    }

    public ViewAnchor<T> setHeightUnit(int unit, int dimen) {
        return setHeight(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setMargins(int unit, int dimen) {
        // Applies the same converted value to all four sides in the order top, bottom, start, end.
        // Without margin support the first call, setTopMarginUnit, throws before anything changes.
        return setTopMarginUnit(unit, dimen)
                .setBottomMarginUnit(unit, dimen)
                .setStartMarginUnit(unit, dimen)
                .setEndMarginUnit(unit, dimen);
    }

    /**
     * Arguments come in start, top, end, bottom order, while the calls run top, bottom, start,
     * end. Each side is converted separately.
     */
    public ViewAnchor<T> setAllMargins(int unit, int start, int top, int end, int bottom) {
        return setTopMarginUnit(unit, top)
                .setBottomMarginUnit(unit, bottom)
                .setStartMarginUnit(unit, start)
                .setEndMarginUnit(unit, end);
    }

    public ViewAnchor<T> setBottomMargin(int px) {
        checkFlags(FLAG_MARGINS_SUPPORT);
        ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = px;
        return this;
    }

    public ViewAnchor<T> setBottomMarginUnit(int unit, int dimen) {
        return setBottomMargin(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setEndMargin(int px) {
        checkFlags(FLAG_MARGINS_SUPPORT);
        // From API 17 the relative end margin is set, so it mirrors in right-to-left layouts.
        // Older levels only have rightMargin.
        if (Build.VERSION.SDK_INT >= 17) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(px);
        } else {
            ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = px;
        }
        return this;
    }

    public ViewAnchor<T> setEndMarginUnit(int unit, int dimen) {
        return setEndMargin(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setHorizontalMargin(int value) {
        // Takes pixels, and both sides pass the flag check inside their own setters.
        return setStartMargin(value).setEndMargin(value);
    }

    public ViewAnchor<T> setHorizontalMarginUnit(int unit, int dimen) {
        return setHorizontalMargin(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setStartMargin(int px) {
        checkFlags(FLAG_MARGINS_SUPPORT);
        // Same version split as setEndMargin, using leftMargin below API 17.
        if (Build.VERSION.SDK_INT >= 17) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart(px);
        } else {
            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = px;
        }
        return this;
    }

    public ViewAnchor<T> setStartMarginUnit(int unit, int dimen) {
        return setStartMargin(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setTopMargin(int px) {
        checkFlags(FLAG_MARGINS_SUPPORT);
        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = px;
        return this;
    }

    public ViewAnchor<T> setTopMarginUnit(int unit, int dimen) {
        return setTopMargin(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setVerticalMargin(int px) {
        return setTopMargin(px).setBottomMargin(px);
    }

    public ViewAnchor<T> setVerticalMarginUnit(int unit, int dimen) {
        return setVerticalMargin(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setPadding(int px) {
        // From API 17 the relative setter is used, so start and end follow the layout direction.
        // Below it, left and right are set.
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(px, px, px, px);
        } else {
            view.setPadding(px, px, px, px);
        }
        return this;
    }

    public ViewAnchor<T> setPaddingUnit(int unit, int dimen) {
        return setPadding(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setPaddings(int start, int top, int end, int bottom) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(start, top, end, bottom);
        } else {
            view.setPadding(start, top, end, bottom);
        }
        return this;
    }

    public ViewAnchor<T> setPaddingsUnit(int unit, int start, int top, int end, int bottom) {
        // Each side is converted separately with the same unit. Zero or negative sides stay as
        // given.
        return setPaddings(toPixels(unit, start), toPixels(unit, top), toPixels(unit, end), toPixels(unit, bottom));
    }

    public ViewAnchor<T> setPaddingBottom(int px) {
        if (Build.VERSION.SDK_INT >= 17) {
            // Reads the current other three paddings so only the bottom changes. The other
            // single-side and per-axis padding setters follow the same read-then-write pattern.
            view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(),
                    view.getPaddingEnd(), px);
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    px);
        }
        return this;
    }

    public ViewAnchor<T> setPaddingBottomUnit(int unit, int dimen) {
        return setPaddingBottom(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setPaddingEnd(int px) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), px, view.getPaddingBottom());
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), px, view.getPaddingBottom());
        }
        return this;
    }

    public ViewAnchor<T> setPaddingEndUnit(int unit, int dimen) {
        return setPaddingEnd(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setPaddingHorizontal(int px) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(px, view.getPaddingTop(), px, view.getPaddingBottom());
        } else {
            view.setPadding(px, view.getPaddingTop(), px, view.getPaddingBottom());
        }
        return this;
    }

    public ViewAnchor<T> setPaddingHorizontalUnit(int unit, int dimen) {
        return setPaddingHorizontal(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setPaddingStart(int px) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(px, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        } else {
            view.setPadding(px, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
        return this;
    }

    public ViewAnchor<T> setPaddingStartUnit(int unit, int dimen) {
        return setPaddingStart(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setPaddingTop(int px) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), view.getPaddingBottom());
        } else {
            view.setPadding(view.getPaddingLeft(), px, view.getPaddingRight(), view.getPaddingBottom());
        }
        return this;
    }

    public ViewAnchor<T> setPaddingTopUnit(int unit, int dimen) {
        return setPaddingTop(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setPaddingVertical(int px) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), px);
        } else {
            view.setPadding(view.getPaddingLeft(), px, view.getPaddingRight(), px);
        }
        return this;
    }

    public ViewAnchor<T> setPaddingVerticalUnit(int unit, int dimen) {
        return setPaddingVertical(toPixels(unit, dimen));
    }

    public ViewAnchor<T> setGravity(int gravity) {
        // Only LinearLayout and FrameLayout params carry a gravity field. For any other params the
        // call does nothing and, unlike the flag-checked setters, does not throw.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).gravity = gravity;
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = gravity;
        }

        return this;
    }

    private void checkFlags(int flag) {
        // Every bit in flag must be present. Example: linear params give layoutFlags 5, and
        // checkFlags(2) computes 5 & 2 = 0, which is not 2, so it throws with "Current flags(5)
        // don't match required flags(2)".
        if ((layoutFlags & flag) != flag) {
            throw new UnsupportedOperationException("Current flags("
                    + Integer.toHexString(layoutFlags)
                    + ") don't match required flags("
                    + Integer.toHexString(flag)
                    + ")");
        }
    }

    public ViewAnchor<T> setAlignWithParent(boolean alignWithParent) {
        // Throws unless the params are RelativeLayout.LayoutParams.
        checkFlags(FLAG_RELATIVE_SUPPORT);
        ((RelativeLayout.LayoutParams) layoutParams).alignWithParent = alignWithParent;
        return this;
    }

    public ViewAnchor<T> setBackgroundRes(int resId) {
        view.setBackgroundResource(resId);
        return this;
    }

    public ViewAnchor<T> setBackgroundDrawable(Drawable background) {
        // setBackground exists from API 16, and older levels use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
        return this;
    }

    public ViewAnchor<T> setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    /**
     * flag is a bit set, and each set bit adds one rule against the view id. Example: flag 34 (2 |
     * 32) places the view after the anchor's end and below it. Rules are only added, never
     * cleared, so earlier rules stay.
     */
    public ViewAnchor<T> setRules(int flag, int id) {
        checkFlags(FLAG_RELATIVE_SUPPORT);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
        for (int requiredFlag: flagValues) {
            if ((flag & requiredFlag) == requiredFlag) {
                applyEdgeRule(params, requiredFlag, id);
            }
        }

        return this;
    }

    private void applyEdgeRule(RelativeLayout.LayoutParams layoutParams, int direction, int anchor) {
        // each single bit adds one rule relative to the anchor view
        switch (direction) {
            // Cases 1, 2, 4 and 8 switch to start/end rules from API 17 so they mirror in
            // right-to-left layouts. The vertical cases have no such split.
            case 1:
                if (Build.VERSION.SDK_INT >= 17) {
                    layoutParams.addRule(RelativeLayout.ALIGN_START, anchor);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT, anchor);
                }
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= 17) {
                    layoutParams.addRule(RelativeLayout.END_OF, anchor);
                } else {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, anchor);
                }
                break;
            case 4:
                if (Build.VERSION.SDK_INT >= 17) {
                    layoutParams.addRule(RelativeLayout.START_OF, anchor);
                } else {
                    layoutParams.addRule(RelativeLayout.LEFT_OF, anchor);
                }
                break;
            case 8:
                if (Build.VERSION.SDK_INT >= 17) {
                    layoutParams.addRule(RelativeLayout.ALIGN_END, anchor);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, anchor);
                }
                break;
            case 16:
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, anchor);
                break;
            case 32:
                layoutParams.addRule(RelativeLayout.BELOW, anchor);
                break;
            case 64:
                layoutParams.addRule(RelativeLayout.ABOVE, anchor);
                break;
            case 128:
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchor);
                break;
            case 256:
                layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, anchor);
                break;
        }
    }

    public ViewAnchor<T> setCenter(int flags) {
        checkFlags(FLAG_RELATIVE_SUPPORT);
        // Uses the same bit values as setRules, but here they pin the view to the parent instead
        // of to a sibling.
        applyCenterRules((RelativeLayout.LayoutParams) layoutParams, flags);
        return this;
    }

    // flag bits: 1 start, 8 end, 16 top, 128 bottom; start+end centers horizontally, top+bottom vertically
    private void applyCenterRules(RelativeLayout.LayoutParams layoutParams, int flags) {
        // 0x99 is start, end, top and bottom together, which becomes a single CENTER_IN_PARENT
        // rule. Example: flags 0x11 (start and top) falls through to ALIGN_PARENT_START plus
        // ALIGN_PARENT_TOP.
        if ((flags & 0x99) == 0x99) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            // Start alone or end alone pins to that parent edge. With both bits present, centering
            // wins over either pin, and the vertical block below follows the same precedence.
            if ((flags & 9) == 9) {
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else if ((flags & 1) == 1) {
                layoutParams.addRule(Build.VERSION.SDK_INT >= 17
                        ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT);
            } else if ((flags & 8) == 8) {
                layoutParams.addRule(Build.VERSION.SDK_INT >= 17
                        ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            if ((flags & 0x90) == 0x90) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else if ((flags & 16) == 16) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if ((flags & 128) == 128) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }
    }

    public ViewAnchor<T> setContentDescription(CharSequence contentDescription) {
        view.setContentDescription(contentDescription);
        return this;
    }

    public ViewAnchor<T> setContentDescriptionRes(int resId) {
        // A resId of 0 clears the description instead of looking up a string.
        return setContentDescription(resId == 0 ? null : view.getContext().getString(resId));
    }

    public ViewAnchor<T> setId(int id) {
        view.setId(id);
        return this;
    }

    public ViewAnchor<T> setEnabled(boolean enabled) {
        view.setEnabled(enabled);
        return this;
    }

    public ViewAnchor<T> setVisibility(int visibility) {
        view.setVisibility(visibility);
        return this;
    }

    /**
     * The wrapped view must be an ImageView or a ClassCastException follows.
     */
    public ViewAnchor<T> setImageResource(int resId) {
        ((ImageView) view).setImageResource(resId);
        return this;
    }

    public ViewAnchor<T> setMinHeightUnit(int unit, int dimen) {
        // Goes through toPixels, so a zero or negative value is used without conversion.
        view.setMinimumHeight(toPixels(unit, dimen));
        return this;
    }

    private int toPixels(int unit, int dimen) {
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX and is already in pixels. Zero and negative values
        // also pass through, so MATCH_PARENT and WRAP_CONTENT survive. Example: COMPLEX_UNIT_DIP
        // with 16 at density 2.0 gives 32.0, and the cast truncates any fraction.
        if (dimen <= 0 || unit == 0) {
            return dimen;
        }

        Context context = view.getContext();
        return (int) TypedValue.applyDimension(unit, dimen, context.getResources().getDisplayMetrics());
    }

    public T getView() {
        return view;
    }

}
