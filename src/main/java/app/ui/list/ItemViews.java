/*
 * Builds list row views in code, one factory method per row style, with createByType choosing
 * among them by a negative type number. Each builder wraps new views in ViewAnchor to set ids,
 * sizes, padding, margins and layout rules, and styles text from theme attributes and dimension
 * resources. The shared ids let holders find the title, subtitle, icon, action and checkbox
 * children whichever style built the row, and let siblings inside a RelativeLayout refer to each
 * other.
 */
package app.ui.list;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.RelativeLayout.ALIGN_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_LEFT;
import static android.widget.RelativeLayout.ALIGN_RIGHT;
import static android.widget.RelativeLayout.ALIGN_TOP;
import static android.widget.RelativeLayout.BELOW;
import static android.widget.RelativeLayout.END_OF;
import static android.widget.RelativeLayout.RIGHT_OF;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.progress.SizedDrawableTextView;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class ItemViews {

    /**
     * The five ids are assigned once when the class loads; every row built here reuses them, and
     * ViewFactory re-exports the same values.
     */
    public static final int TITLE_ID = ViewUtils.loadContainerId();
    public static final int SUBTITLE_ID = ViewUtils.loadContainerId();
    public static final int ICON_ID = ViewUtils.loadContainerId();
    public static final int ACTION_ID = ViewUtils.loadContainerId();
    public static final int CHECKBOX_ID = ViewUtils.loadContainerId();

    /**
     * withIcon picks between two layouts: a RelativeLayout with an icon column beside the text, or
     * a plain vertical LinearLayout of title over subtitle.
     */
    public static View createSectionItem(Context context, boolean withIcon) {
        // Title and subtitle start with FrameLayout params; the icon branch below converts them to
        // RelativeLayout params before adding them.
        TextView title = new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setId(TITLE_ID)
            .apply(new ViewAnchor.ViewAction<TextView>() {
                @Override
                public void apply(TextView view) {
                    Context context = view.getContext();
                    view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                    ViewStyles.setFadingEdge(view);
                    ViewStyles.setTextDirectionRtl(view);
                    TextStyles.refreshTypeface(view);
                }
            })
            .getView();

        // The 2dp top margin separates the subtitle from the title and is carried over when the
        // params are converted below.
        TextView subtitle = new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setId(SUBTITLE_ID)
            .setTopMargin(ViewUtils.dpToPx(context, 2.0F))
            .apply(new ViewAnchor.ViewAction<TextView>() {
                @Override
                public void apply(TextView view) {
                    Context context = view.getContext();
                    view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0025));
                    ViewStyles.setTextDirectionRtl(view);
                    TextStyles.refreshTypeface(view);
                }
            })
            .getView();

        if (withIcon) {
            // Zero height: the ALIGN_TOP and ALIGN_BOTTOM rules below stretch the icon from the
            // title's top to the subtitle's bottom, while 20dp fixes its width.
            ImageView icon = new ViewAnchor<>(new ImageView(context), new RelativeLayout.LayoutParams(ViewUtils.dpToPx(context, 20.0F), 0))
                .setId(ICON_ID)
                .getView();

            RelativeLayout container = new ViewAnchor<>(new RelativeLayout(context), new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 16.0F))
                .setPaddingVertical(ViewUtils.dpToPx(context, 10.0F))
                .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
                .getView();

            // Rules can only be added to RelativeLayout params, so each child's params are copied
            // into a new RelativeLayout.LayoutParams, given their rules and set back.
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(icon.getLayoutParams());
            iconParams.addRule(ALIGN_TOP, TITLE_ID);
            iconParams.addRule(ALIGN_BOTTOM, SUBTITLE_ID);
            icon.setLayoutParams(iconParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(title.getLayoutParams());
            // From API 17 the title is placed after the icon in reading direction with a start
            // margin, so right-to-left layouts mirror it; older versions fall back to fixed
            // left-to-right placement.
            if (Build.VERSION.SDK_INT >= 17) {
                titleParams.addRule(END_OF, ICON_ID);
                titleParams.setMarginStart(ViewUtils.dpToPx(context, 16.0F));
            } else {
                titleParams.addRule(RIGHT_OF, ICON_ID);
                titleParams.leftMargin = ViewUtils.dpToPx(context, 16.0F);
            }
            title.setLayoutParams(titleParams);

            // The cast selects the constructor that also copies margins, so the 2dp top margin
            // survives; the title copy above uses the width-and-height-only constructor, and the
            // title has no margins to lose.
            RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) subtitle.getLayoutParams());
            // The subtitle sits under the title and shares its left and right edges, so it keeps
            // the title's indent past the icon.
            subtitleParams.addRule(BELOW, TITLE_ID);
            subtitleParams.addRule(ALIGN_LEFT, TITLE_ID);
            subtitleParams.addRule(ALIGN_RIGHT, TITLE_ID);
            subtitle.setLayoutParams(subtitleParams);

            // Children can be added in any order, since RelativeLayout resolves the rules by id
            // rather than by child order.
            container.addView(icon);
            container.addView(title);
            container.addView(subtitle);

            return container;
        }

        // Without an icon no rules are needed; a vertical LinearLayout stacks title over subtitle
        // with the same padding and background as the icon variant.
        LinearLayout container = new ViewAnchor<>(new LinearLayout(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setPaddingHorizontal(ViewUtils.dpToPx(context, 16.0F))
            .setPaddingVertical(ViewUtils.dpToPx(context, 10.0F))
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
            .getView();
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(title);
        container.addView(subtitle);
        return container;
    }

    /**
     * One SizedDrawableTextView with ACTION_ID, padded 16dp on all sides; its compound drawable
     * gets a theme tint, a 20dp by 20dp size and 16dp spacing from the text.
     */
    public static View createCheckItem(Context context) {
        return new ViewAnchor<>(new SizedDrawableTextView(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setId(ACTION_ID)
            .setPadding(ViewUtils.dpToPx(context, 16.0F))
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
            .apply(new ViewAnchor.ViewAction<SizedDrawableTextView>() {
                @Override
                public void apply(SizedDrawableTextView view) {
                    Context context = view.getContext();
                    view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setDrawableTint(ThemeUtils.resolveThemeData(view.getContext(), R.attr.attr0023));
                    view.setCompoundDrawablePadding(ViewUtils.dpToPx(view.getContext(), 16.0F));
                    view.setDrawableSize(ViewUtils.dpToPx(view.getContext(), 20.0F), ViewUtils.dpToPx(view.getContext(), 20.0F));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                    ViewStyles.setFadingEdge(view);
                    ViewStyles.setTextDirectionRtl(view);
                }
            })
            .getView();
    }

    /**
     * A full-width frame holding a 48dp square icon in its centre; the 6dp padding leaves a 36dp
     * image area inside the draw0010 background.
     */
    public static View createIconItem(Context context) {
        FrameLayout container = new ViewAnchor<>(new FrameLayout(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)).getView();

        ImageView icon = new ViewAnchor<>(new ImageView(context), new FrameLayout.LayoutParams(ViewUtils.dpToPx(context, 48.0F), ViewUtils.dpToPx(context, 48.0F)))
            .setId(ICON_ID)
            .setPadding(ViewUtils.dpToPx(context, 6.0F))
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw0010))
            .getView();

        container.addView(icon);

        // Gravity is set on a copy of the params after addView; the MarginLayoutParams cast keeps
        // the 48dp size and any margins, and setLayoutParams requests a new layout.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) icon.getLayoutParams());
        iconParams.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconParams);

        return container;
    }

    /**
     * A RelativeLayout row with a 20dp icon column, a title and subtitle, and a checkbox, all
     * placed through ViewAnchor rules that refer to the sibling ids.
     */
    public static View createIconTextItem(Context context) {
        RelativeLayout container = new ViewAnchor<>(new RelativeLayout(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setPaddingHorizontal(ViewUtils.dpToPx(context, 16.0F))
            .setPaddingVertical(ViewUtils.dpToPx(context, 10.0F))
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
            .getView();

        // Zero height at creation, so its vertical extent comes from the rules tied to the title
        // and subtitle ids.
        ImageView icon = new ViewAnchor<>(new ImageView(context), new RelativeLayout.LayoutParams(ViewUtils.dpToPx(context, 20.0F), 0))
            .setId(ICON_ID)
            .setRules(16, TITLE_ID)
            .setRules(128, SUBTITLE_ID)
            .getView();

        // The title's rules name both ICON_ID and CHECKBOX_ID although the checkbox is created and
        // added after it; RelativeLayout resolves those ids at layout time.
        TextView title = new ViewAnchor<>(new TextView(context), new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setId(TITLE_ID)
            .setRules(2, ICON_ID)
            .setRules(4, CHECKBOX_ID)
            .setStartMargin(ViewUtils.dpToPx(context, 16.0F))
            .apply(new ViewAnchor.ViewAction<TextView>() {
                @Override
                public void apply(TextView view) {
                    Context context = view.getContext();
                    view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                    ViewStyles.setFadingEdge(view);
                    ViewStyles.setTextDirectionRtl(view);
                    TextStyles.refreshTypeface(view);
                }
            })
            .getView();

        // Every subtitle rule refers to TITLE_ID, so the subtitle's placement follows the title's.
        TextView subtitle = new ViewAnchor<>(new TextView(context), new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setId(SUBTITLE_ID)
            .setTopMargin(ViewUtils.dpToPx(context, 2.0F))
            .setRules(1, TITLE_ID)
            .setRules(8, TITLE_ID)
            .setRules(32, TITLE_ID)
            .apply(new ViewAnchor.ViewAction<TextView>() {
                @Override
                public void apply(TextView view) {
                    Context context = view.getContext();
                    view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0025));
                    ViewStyles.setTextDirectionRtl(view);
                    TextStyles.refreshTypeface(view);
                }
            })
            .getView();

        // The checkbox is 16dp tall with wrapped width, and its button graphic is replaced by the
        // drawable from ThemeDrawables.getBackgroundDrawable.
        CheckBox checkbox = new ViewAnchor<>(new CheckBox(context), new RelativeLayout.LayoutParams(WRAP_CONTENT, ViewUtils.dpToPx(context, 16.0F)))
            .setId(CHECKBOX_ID)
            .setMargins(1, 2)
            .setCenter(8)
            .setCenter(144)
            .apply(new ViewAnchor.ViewAction<CheckBox>() {
                @Override
                public void apply(CheckBox button) {
                    button.setButtonDrawable(ThemeDrawables.getBackgroundDrawable(button.getContext()));
                }
            })
            .getView();

        container.addView(icon);
        container.addView(title);
        container.addView(subtitle);
        container.addView(checkbox);

        return container;
    }

    /**
     * A horizontal LinearLayout row in which only the container's end side is padded, so the
     * text's own 16dp top and bottom padding sets the vertical spacing.
     */
    public static View createWeightItem(Context context) {
        LinearLayout container = new ViewAnchor<>(new LinearLayout(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setPaddingEnd(ViewUtils.dpToPx(context, 16.0F))
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
            .getView();

        // Width 0 with weight 1 makes the text take all width the checkbox leaves; on a 360dp row
        // with 16dp end padding and a 40dp checkbox with no margins, the text gets 304dp.
        SizedDrawableTextView text = new ViewAnchor<>(new SizedDrawableTextView(context), new LinearLayout.LayoutParams(0, WRAP_CONTENT))
            .setId(ACTION_ID)
            .setPaddingVertical(ViewUtils.dpToPx(context, 16.0F))
            .setWeight(1.0F)
            .apply(new ViewAnchor.ViewAction<SizedDrawableTextView>() {
                @Override
                public void apply(SizedDrawableTextView view) {
                    Context context = view.getContext();
                    view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setDrawableTint(ThemeUtils.resolveThemeData(view.getContext(), R.attr.attr0023));
                    view.setCompoundDrawablePadding(ViewUtils.dpToPx(view.getContext(), 16.0F));
                    view.setDrawableSize(ViewUtils.dpToPx(view.getContext(), 20.0F), ViewUtils.dpToPx(view.getContext(), 20.0F));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                    ViewStyles.setFadingEdge(view);
                    ViewStyles.setTextDirectionRtl(view);
                }
            })
            .getView();

        // Same checkbox setup as in the icon-text row, without the setCenter calls.
        CheckBox checkbox = new ViewAnchor<>(new CheckBox(context), new RelativeLayout.LayoutParams(WRAP_CONTENT, ViewUtils.dpToPx(context, 16.0F)))
            .setId(CHECKBOX_ID)
            .setMargins(1, 2)
            .apply(new ViewAnchor.ViewAction<CheckBox>() {
                @Override
                public void apply(CheckBox button) {
                    button.setButtonDrawable(ThemeDrawables.getBackgroundDrawable(button.getContext()));
                }
            })
            .getView();

        // In a LinearLayout order sets placement: the text is added first so it sits at the start
        // and the checkbox at the end.
        container.addView(text);
        container.addView(checkbox);

        return container;
    }

    /**
     * A single padded text view carrying the title id, so holders that read TITLE_ID work for this
     * style too; it is also the fallback for unknown types.
     */
    public static View createSimpleText(Context context) {
        return new ViewAnchor<>(new TextView(context), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .setPadding(ViewUtils.dpToPx(context, 16.0F))
            .setId(TITLE_ID)
            .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
            .apply(new ViewAnchor.ViewAction<TextView>() {
                @Override
                public void apply(TextView view) {
                    Context context = view.getContext();
                    view.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                    ViewStyles.setFadingEdge(view);
                    ViewStyles.setTextDirectionRtl(view);
                    TextStyles.refreshTypeface(view);
                }
            })
            .getView();
    }

    /**
     * Type codes map to builders: -7 weight row, -6 icon-text row, -5 icon tile, -4 and -3 section
     * rows, -2 check row; -1 and every other value, including 0, give the simple text row.
     */
    public static View createByType(Context context, int type) {
        switch (type) {
            case -7:
                return createWeightItem(context);
            case -6:
                return createIconTextItem(context);
            case -5:
                return createIconItem(context);
            case -4:
            case -3:
                // -4 is the only case that asks for the icon, so -3 builds the two-line section
                // without one.
                return createSectionItem(context, type == -4);
            case -2:
                return createCheckItem(context);
            case -1:
            default:
                return createSimpleText(context);
        }
    }
}
