/*
 * Lays out one list row in code: a one-line label, a detail text of up to three lines, an image
 * and a checkbox, placed in a RelativeLayout by rules that refer to each other's ids. Every
 * constructor ends in buildChildren, so the children exist as soon as the view is created. The
 * four static ids are how binders such as ToggleItemAdapter find the children. Note that the
 * ImageView carries titleId and the CheckBox carries iconId. The checkbox is neither clickable nor
 * focusable, so only code changes its state.
 */
package app.ui.rows;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class ItemRowView extends RelativeLayout {

    /**
     * These ids are taken from ViewUtils.loadContainerId once, when the class loads, and every
     * instance shares them, so they single out a child only within one row.
     */
    public static final int labelId = ViewUtils.loadContainerId();
    public static final int detailId = ViewUtils.loadContainerId();
    public static final int titleId = ViewUtils.loadContainerId();
    public static final int iconId = ViewUtils.loadContainerId();

    public ItemRowView(Context context) {
        this(context, null);
    }

    public ItemRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All the other constructors funnel here, and defStyleAttr passes straight to RelativeLayout.
     */
    public ItemRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildChildren();
    }

    /**
     * It is final and cannot be overridden, which matters because the constructor calls it.
     * Calling it again would add a second set of children with the same ids.
     */
    public final void buildChildren() {
        final Context context = getContext();

        final int paddingVertical = ViewUtils.dpToPx(context, 20);
        final int paddingHorizontal = ViewUtils.dpToPx(context, 16);

        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        ViewUtils.setBackground(this, ResourceUtils.getDrawable(context, R.drawable.draw000f));

        // The label's rule names titleId, which belongs to the image added later. RelativeLayout
        // resolves rules by id when it measures, so forward references work as long as ids are
        // unique.
        final TextView label = new ViewAnchor<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .setId(labelId)
                .setCenter(1)
                .setRules(4, titleId)
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        // setMaxLines together with setLines pins the label to exactly one line,
                        // and END ellipsizing trims any overflow.
                        view.setMaxLines(1);
                        view.setLines(1);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(view);
                        TextStyles.refreshTypeface(view);
                    }
                })
                .getView();

        // The detail view allows up to three lines, and its rules tie it to both the image id and
        // the label id.
        final TextView detailView = new ViewAnchor<>(
                new TextView(context),
                new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
                .setId(detailId)
                .setCenter(1)
                .setRules(4, titleId)
                .setRules(32, labelId)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 0)
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView view) {
                        view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                        view.setMaxLines(3);
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0025));
                        view.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(view);
                        TextStyles.refreshTypeface(view);
                    }
                })
                .getView();

        // This ImageView holds titleId. It is 48 dp wide with 13 dp of padding on each side, which
        // leaves 22 dp for the drawable, and its rule refers to the checkbox's iconId.
        final ImageView icon = new ViewAnchor<>(
                new ImageView(context),
                new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        )
                .setId(titleId)
                .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
                .setRules(4, iconId)
                .setCenter(144)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 13)
                .setHorizontalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply(view -> {
                    view.setImageDrawable(ResourceUtils.getDrawable(context, R.drawable.draw0035));
                    ViewStyles.tintImageAccent(view);
                })
                .getView();
        // The checkbox is a fixed 20 dp high, while its width wraps its drawable.
        final CheckBox checkBox = new ViewAnchor<>(
                new CheckBox(context),
                new RelativeLayout.LayoutParams(WRAP_CONTENT, ViewUtils.dpToPx(context, 20))
        )
                .setId(iconId)
                .setCenter(8)
                .setCenter(144)
                .apply(new ViewAnchor.ViewAction<CheckBox>() {
                    @Override
                    public void apply(CheckBox checkBox) {
                        // Without clicks or focus the box cannot toggle itself, so its checked
                        // state follows whatever the binder sets.
                        checkBox.setClickable(false);
                        checkBox.setFocusable(false);
                        checkBox.setButtonDrawable(ThemeDrawables.getBackgroundDrawable(checkBox.getContext()));
                    }
                })
                .getView();

        // Add order affects only drawing order; placement comes from the rules set above.
        addView(label);
        addView(detailView);
        addView(icon);
        addView(checkBox);
    }
}
