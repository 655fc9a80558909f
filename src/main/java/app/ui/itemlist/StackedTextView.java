/*
 * Builds, in code, a vertical stack of a one-line title over a subtitle of up to three lines. It
 * uses the same padding, background, colours and text sizes as CheckableItemView but has no
 * checkbox. The two children carry the class-wide ids titleId and subtitleId so a binder can look
 * them up and fill them. Their vertical order comes from the order they are added.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;

import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;

import mark.viz.gp.R;

/**
 * Similar to {@link CheckableItemView}, without the checkbox.
 */
public class StackedTextView extends LinearLayout {
    /**
     * Assigned once at class load and shared by all instances.
     */
    public static final int titleId = ViewUtils.loadContainerId();
    public static final int subtitleId = ViewUtils.loadContainerId();

    public StackedTextView(Context context) {
        this(context, null);
    }

    public StackedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StackedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs in the constructor, so every instance has its children from the start.
        buildLayout();
    }

    /**
     * Final because the constructor calls it, so no subclass override can run during construction.
     */
    public final void buildLayout() {
        Context context = getContext();
        int vPadding = ViewUtils.dpToPx(context, 20);
        int hPadding = ViewUtils.dpToPx(context, 16);
        setPadding(hPadding, vPadding, hPadding, vPadding);
        ViewUtils.setBackground(this, ResourceUtils.getDrawable(context, R.drawable.draw000f));
        // Vertical orientation stacks the children in add order, title first.
        setOrientation(LinearLayout.VERTICAL);

        TextView titleView = (TextView) new ViewAnchor<>(
                new TextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(titleId)
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView textView) {
                        textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        // Sets only a maximum of one line, unlike CheckableItemView's title, which
                        // also fixes the line count.
                        textView.setMaxLines(1);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                        ViewStyles.setTextDirectionRtl(textView);
                        TextStyles.refreshTypeface(textView);
                    }
                }).getView();

        // The subtitle wraps its own width rather than filling the row like the title.
        TextView subtitleView = (TextView) new ViewAnchor<>(
                new TextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(subtitleId)
                .setTopMarginUnit(1, 0)
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView textView) {
                        textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                        textView.setMaxLines(3);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0025));
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(textView);
                        TextStyles.refreshTypeface(textView);
                    }
                }).getView();

        // Add order matters in a LinearLayout: swapping these two calls would put the subtitle
        // above the title.
        addView(titleView);
        addView(subtitleView);
    }
}
