/*
 * Builds, in code, the row layout for a checkable entry inside a RelativeLayout: a one-line title
 * and a subtitle of up to three lines beside a checkbox. Children get the class-wide ids titleId,
 * subtitleId and checkboxId, which the adapter uses to find and fill them. The title and subtitle
 * place themselves by rules that name the checkbox's and title's ids. The checkbox takes no
 * touches itself, so row clicks reach the row and its state comes only from binding.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;

import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;

import mark.viz.gp.R;

public class CheckableItemView extends RelativeLayout {
    /**
     * Each id is taken once when the class loads and shared by every instance, so lookups by id
     * work on any row.
     */
    public static final int titleId = ViewUtils.loadContainerId();
    public static final int subtitleId = ViewUtils.loadContainerId();
    public static final int checkboxId = ViewUtils.loadContainerId();

    public CheckableItemView(Context context) {
        this(context, null);
    }

    public CheckableItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs in the constructor, so every instance has its three children from the start.
        buildLayout();
    }

    /**
     * Final because the constructor calls it; an override would otherwise run before a subclass's
     * fields were set.
     */
    public final void buildLayout() {
        Context context = getContext();
        int vPadding = ViewUtils.dpToPx(context, 20);
        int hPadding = ViewUtils.dpToPx(context, 16);
        // Padding is 16dp at the sides and 20dp at top and bottom.
        setPadding(hPadding, vPadding, hPadding, vPadding);
        ViewUtils.setBackground(this, ResourceUtils.getDrawable(context, R.drawable.draw000f));

        // The title's rule refers to checkboxId before the checkbox is added; RelativeLayout
        // resolves such rules among siblings at layout time, so adding the checkbox last works.
        TextView titleView = (TextView) new ViewAnchor<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(titleId)
                .setCenter(1)
                .setRules(4, checkboxId)
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView textView) {
                        textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        textView.setMaxLines(1);
                        // setLines(1) fixes the height at one line, so the row keeps its size even
                        // when the key is empty.
                        textView.setLines(1);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(textView);
                        TextStyles.refreshTypeface(textView);
                    }
                }).getView();

        // The subtitle carries rules naming both the checkbox id and the title id, placing it
        // relative to each.
        TextView subtitleView = (TextView) new ViewAnchor<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(subtitleId)
                .setCenter(1)
                .setRules(4, checkboxId)
                .setRules(32, titleId)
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

        // The checkbox is 20dp tall, keeps a 12dp start margin and uses a themed button drawable
        // instead of the default.
        CheckBox checkBox = (CheckBox) new ViewAnchor<>(
                new CheckBox(context),
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(context, 20)))
                .setId(checkboxId)
                .setCenter(8)
                .setCenter(144)
                .setStartMargin(ViewUtils.dpToPx(context, 12))
                .apply(new ViewAnchor.ViewAction<CheckBox>() {
                    @Override
                    public void apply(CheckBox checkBox) {
                        // It is neither clickable nor focusable, so taps fall through to the row's
                        // click listener and the box never toggles on its own.
                        checkBox.setClickable(false);
                        checkBox.setFocusable(false);
                        checkBox.setButtonDrawable(ThemeDrawables.getBackgroundDrawable(checkBox.getContext()));
                    }
                }).getView();

        addView(titleView);
        addView(subtitleView);
        addView(checkBox);
    }
}
