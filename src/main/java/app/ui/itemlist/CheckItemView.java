/*
 * Builds, in code, a RelativeLayout row made of a one-line title, a subtitle of up to three lines
 * and a checkbox. The three children get static ids from ViewUtils.loadContainerId, and
 * CheckItemBinder finds them through the same titleId, subtitleId and checkId. ViewAnchor rules
 * place each text view against checkId and place the subtitle against titleId as well. buildLayout
 * runs from the constructor chain.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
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

public class CheckItemView extends RelativeLayout
{
    /**
     * Static and assigned once when the class loads, so every instance uses the same three ids and
     * a holder can look up children by them in any row.
     */
    public static final int titleId = ViewUtils.loadContainerId(), subtitleId = ViewUtils.loadContainerId(), checkId = ViewUtils.loadContainerId();

    public CheckItemView(Context context)
    {
        this(context, null);
    }

    public CheckItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    /**
     * Each call adds three new children, so it runs once, from the constructor.
     */
    public final void buildLayout()
    {
        Context context = getContext();
        int padY = ViewUtils.dpToPx(context, 20), padX = ViewUtils.dpToPx(context, 16);
        setPadding(padX, padY, padX, padY);

        ViewUtils.setBackground(this, ResourceUtils.getDrawable(context, R.drawable.draw000f));

        TextView textView1 = new ViewAnchor<TextView>(
                new TextView(context),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .setId(titleId).setCenter(8).setRules(2, checkId)
                .apply(new ViewAnchor.ViewAction<TextView>()
                {
                    @Override
                    public void apply(TextView textView)
                    {
                        textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        textView.setMaxLines(1);
                        // setLines(1) holds the title at exactly one line even when it is empty,
                        // and the END ellipsize cuts a long key with an ellipsis, so the row
                        // height does not grow.
                        textView.setLines(1);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(textView);
                        TextStyles.refreshTypeface(textView);
                    }
                }).getView();

        // Carries a second rule against titleId, which ties its position to the title. It allows
        // up to three lines before ellipsizing.
        TextView textView2 = new ViewAnchor<TextView>(
                new TextView(context),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .setId(subtitleId).setCenter(8).setRules(2, checkId)
                .setRules(32, titleId).setTopMarginUnit(1, 0)
                .apply(new ViewAnchor.ViewAction<TextView>()
                {
                    @Override
                    public void apply(TextView textView)
                    {
                        textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0028));
                        textView.setMaxLines(3);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0025));
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(textView);
                    }
                }).getView();

        CheckBox checkBox = new ViewAnchor<CheckBox>(
                new CheckBox(context),
                new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(context, 20)))
                .setId(checkId).setCenter(1).setCenter(144)
                .setEndMargin(ViewUtils.dpToPx(context, 18))
                .apply(ck ->
                {
                    // Not clickable or focusable, so a tap on the box goes to the row's click
                    // listener instead of toggling the box locally. This keeps the box in step
                    // with the bound item.
                    ck.setClickable(false);
                    ck.setFocusable(false);
                    ck.setButtonDrawable(ThemeDrawables.getBackgroundDrawable(ck.getContext()));
                }).getView();


        // RelativeLayout resolves id rules across all children at layout time, so the text views
        // can name checkId even though the checkbox is added last.
        addView(textView1);
        addView(textView2);
        addView(checkBox);
    }
}
