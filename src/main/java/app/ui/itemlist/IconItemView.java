/*
 * Builds, in code, a RelativeLayout row holding a one-line title, a subtitle of up to three lines
 * and an ImageView icon with its own background drawable and tint. The three children get static
 * ids from ViewUtils.loadContainerId, and IconItemAdapter uses the same ids to find them.
 * ViewAnchor rules tie each view to its siblings by those ids: the text views to iconId, and the
 * icon to titleId and subtitleId. buildLayout runs from the constructor chain.
 */
package app.ui.itemlist;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.anchor.ViewAnchor;
import app.ui.theme.ThemeDrawables;
import app.ui.theme.TextStyles;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class IconItemView extends RelativeLayout
{
    /**
     * Static and assigned once when the class loads, so every instance shares these ids and a
     * holder can look up children by them in any row.
     */
    public static final int titleId = ViewUtils.loadContainerId(), subtitleId = ViewUtils.loadContainerId(), iconId = ViewUtils.loadContainerId();

    public IconItemView(Context context)
    {
        this(context, null);
    }

    public IconItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public IconItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Building here means every instance has its children before a binder first looks them up.
        buildLayout();
    }

    public final void buildLayout()
    {
        Context context = getContext();
        int padY = ViewUtils.dpToPx(context, 20), padX = ViewUtils.dpToPx(context, 16);
        ViewUtils.setBackground(this, ResourceUtils.getDrawable(context, R.drawable.draw000f));
        // Relative padding swaps start and end in right-to-left layouts. The end side gets a fifth
        // of the horizontal padding by integer division, so 32px becomes 6px.
        ViewCompat.setPaddingRelative(this, padX, padY, padX/5, padY);

        TextView textView1 = new ViewAnchor<TextView>(
                new TextView(context),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .setId(titleId).setCenter(1).setRules(4, iconId)
                .apply(new ViewAnchor.ViewAction<TextView>()
                {
                    @Override public void apply(TextView textView)
                    {
                        textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        textView.setMaxLines(1);
                        // setLines(1) holds the title at exactly one line even when it is empty,
                        // and the END ellipsize cuts a long key with an ellipsis.
                        textView.setLines(1);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(textView);
                        TextStyles.refreshTypeface(textView);
                    }
                }).getView();

        TextView textView2 = new ViewAnchor<TextView>(
                new TextView(context),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .setId(subtitleId).setCenter(1).setRules(4, iconId)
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
                        TextStyles.refreshTypeface(textView);
                    }
                }).getView();

        // Its rules name both text views, while their rules name iconId. RelativeLayout resolves
        // these id references once all children are added, so the order of the addView calls does
        // not matter.
        ImageView iconView = new ViewAnchor<ImageView>(
                new ImageView(context),
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                .setId(iconId)
                .setWidthUnit(1, 48)
                .setCenter(8).setRules(16, titleId)
                .setRules(128, subtitleId).setStartMargin(ViewUtils.dpToPx(context, 12))
                .setPaddingUnit(1, 8)
                .setBackgroundRes(R.drawable.draw000e)
                .apply(new ViewAnchor.ViewAction<ImageView>()
                {
                    @Override public void apply(ImageView imageView)
                    {
                        imageView.setMaxHeight(ViewUtils.dpToPx(context, 48));
                        // SRC_IN paints every non-transparent pixel of the icon in the border
                        // colour while keeping the drawable's own alpha, so any icon appears in
                        // that single theme colour.
                        imageView.setColorFilter(ThemeDrawables.getBorderColor(context), PorterDuff.Mode.SRC_IN);
                    }
                }).getView();

        addView(textView1);
        addView(textView2);
        addView(iconView);
    }
}
