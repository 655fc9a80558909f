/*
 * Builds in code the row layout that SeekBarItemAdapter binds: a one-line title, a value text, a
 * SeekBar and a hint box with a rounded ShapeBuilder background. Each child is placed in a
 * RelativeLayout by ViewAnchor rules that name the title or value id, so these ids are the
 * contract with the adapter and with each other. Every constructor calls buildChildren. The row
 * takes focus only when no descendant wants it, which lets the SeekBar hold focus and its focus
 * listener run.
 */
package app.ui.rows;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class SeekBarRowView extends RelativeLayout {

    /**
     * These ids are taken once when the class loads and shared by every instance, so the adapter
     * can look the children up in any row.
     */
    public static final int titleId = ViewUtils.loadContainerId();
    public static final int seekBarId = ViewUtils.loadContainerId();
    public static final int valueId = ViewUtils.loadContainerId();
    public static final int hintId = ViewUtils.loadContainerId();

    public SeekBarRowView(Context context) {
        this(context, null);
    }

    public SeekBarRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All other constructors funnel here.
     */
    public SeekBarRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildChildren();
    }

    /**
     * It is final because the constructor calls it. A second call would add duplicate children
     * with the same ids.
     */
    public final void buildChildren() {
        final Context context = getContext();

        final int paddingVertical = ViewUtils.dpToPx(context, 20);
        final int paddingHorizontal = ViewUtils.dpToPx(context, 16);

        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        ViewUtils.setBackground(this, ResourceUtils.getDrawable(context, R.drawable.draw000f));

        // The title has no placement rules of its own; the value and hint positions are set
        // relative to it.
        final TextView titleTextView = new ViewAnchor<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .setId(titleId).apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        view.setMaxLines(1);
                        view.setLines(1);
                        // The title and value share getSmallSize. The hint starts at getLargeSize,
                        // but SeekBarItemAdapter overwrites its size on every progress change.
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(context));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(view);
                        TextStyles.refreshTypeface(view);
                    }
                })
                .getView();

        final TextView textView = new ViewAnchor<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        )
                .setId(valueId)
                .setCenter(1)
                .setRules(32, titleId)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 2)
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        // A minimum width of 32 dp with centred gravity keeps short values centred
                        // in a box at least that wide.
                        final int minWidth = ViewUtils.dpToPx(context, 32);
                        view.setMinWidth(minWidth);
                        view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(context));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                        view.setGravity(Gravity.CENTER);
                        TextStyles.refreshTypeface(view);
                    }
                })
                .getView();

        // Half the theme icon size minus 3 dp. For example, a 24 px icon with 3 dp equal to 6 px
        // gives 12 - 6 = 6 px. Integer division rounds odd icon sizes down.
        final int topMarginSeekbar = -ViewUtils.dpToPx(context, 3) + (ThemeDrawables.getIconSize(context) / 2);

        // The SeekBar is built with its own themed context, and applySeekBarStyle then adjusts it.
        final SeekBar seekBar = new ViewAnchor<>(
                new SeekBar(new ContextThemeWrapper(context, R.style.style0014)),
                new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .setId(seekBarId)
                .setCenter(8)
                .setRules(2, valueId)
                .setRules(16, valueId)
                .setTopMargin(topMarginSeekbar)
                .apply(ViewStyles::applySeekBarStyle)
                .getView();

        // The hint's rule refers to valueId, and it has 12 dp above and 16 dp below.
        final TextView descriptionTextView = new ViewAnchor<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .setId(hintId)
                .setRules(32, valueId)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setBackgroundDrawable(new ShapeBuilder()
                        .setColor(0x30808080)
                        .setRadius(ResourceUtils.getDimen(context, R.dimen.dimen002c)).build())
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        // The 36 dp minimum height keeps the box in place however small a font
                        // size the adapter sets.
                        final int minHeight = ViewUtils.dpToPx(context, 36);
                        view.setMinHeight(minHeight);
                        view.setTextColor(ThemeDrawables.getTextColor(context));
                        view.setMaxLines(3);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getLargeSize(context));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(view);
                        TextStyles.refreshTypeface(view);
                    }
                })
                .getView();

        // Add order sets only the drawing order; positions come from the rules above.
        addView(titleTextView);
        addView(textView);
        addView(seekBar);
        addView(descriptionTextView);

        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }
}
