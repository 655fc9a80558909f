/*
 * Draws section headers over a RecyclerView. Each section's first item gets a band of headerHeight
 * reserved and drawn above it, and the header of the first visible child's section is pinned at
 * the top. The pinned header fades in as its item scrolls under it and is pushed up by the last
 * item of its section. drawHeader paints either a full-width band or, in rounded mode 1, a rounded
 * bubble sized to the title, and then draws the title centered vertically.
 */
package ui.stickyheader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.SectionInfo;
import app.ui.util.LocaleUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.BlurEffects;
import app.ui.theme.TextStyles;

import mark.viz.gp.R;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    public int headerHeight;
    public int headerColor;
    public int textColor;
    public int textSize;
    public int textPadding;

    public int currentColor;
    public int verticalOffset;
    public boolean rtl;
    public int roundedMode;
    public int bubbleInset;

    public final HeaderProvider headerProvider;
    public final Paint paint = new Paint();

    public StickyHeaderDecoration(Context context, HeaderProvider headerProvider) {

        this.headerProvider = headerProvider;
        paint.setAntiAlias(true);

        rtl = LocaleUtils.isRtl(context);
        headerHeight = ViewUtils.dpToPx(context, 32f);
        headerColor = ResourceUtils.getColor(context, R.color.color0012);
        textColor = ThemeUtils.resolveThemeData(context, R.attr.attr0028);
        textSize = ResourceUtils.getDimen(context, R.dimen.dimen0026);
        textPadding = ViewUtils.dpToPx(context, 18f);
        verticalOffset = ViewUtils.dpToPx(context, 4f);
        bubbleInset = ViewUtils.dpToPx(context, 12f);

        paint.setTextSize(textSize);
        paint.setTypeface(TextStyles.getAppTypeface());
        if (rtl) {
            paint.setTextAlign(Paint.Align.RIGHT);
        }

        currentColor = headerColor;
        // Rounded bubbles are the default when the background is blurred.
        roundedMode = BlurEffects.isBackgroundBlurred() ? 1 : 0;
    }

    /**
     * Replaces the alpha of color and keeps its RGB. A ratio of 0.5 gives alpha round(127.5) =
     * 128.
     */
    public static int withAlpha(int color, float alphaRatio) {
        int a = Math.round(alphaRatio * 255f);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (headerProvider == null) {
            return;
        }

        int position = parent.getChildAdapterPosition(view);
        SectionInfo header = headerProvider.getHeader(position);
        // Space is reserved only above items whose section info reports position 0, and onDrawOver
        // draws their header there.
        outRect.top = header.getPosition() == 0 ? headerHeight : 0;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (headerProvider == null) {
            return;
        }

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(view);
            SectionInfo header = headerProvider.getHeader(position);
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int top;
            int bottom;
            float progress;
            String title;
            int textYOffset;

            if (i == 0) {
                top = parent.getPaddingTop();
                // For the last item of a section, the pinned header rides up with that item's
                // bottom. With a 96px header, top padding 0 and the item's bottom at 60, top
                // becomes -36.
                if (header.isLast()) {
                    top = Math.min(view.getBottom() - headerHeight, top);
                }
                bottom = top + headerHeight;
                if (view.getTop() >= 0) {
                    // Progress grows as the first child's top scrolls from headerHeight up to 0. A
                    // top of 48 with a 96px header gives 0.5 and a half-opaque fill.
                    progress = Math.max(0f, 1f - (float) view.getTop() / headerHeight);
                    currentColor = withAlpha(headerColor, progress);
                } else {
                    currentColor = withAlpha(headerColor, 1f);
                    progress = 1f;
                }
                title = header.getTitle();
                // Rounding translationY lets the header follow item animations.
                textYOffset = (int) (view.getTranslationY() + 0.5f);
                drawHeader(c, title, left, top, right, bottom, textYOffset, progress);
            } else if (header.getPosition() == 0) {
                top = view.getTop() - headerHeight;
                bottom = view.getTop();
                // Headers in the body of the list are drawn with a transparent fill and progress
                // 0, so only their title shows until they reach the top.
                currentColor = 0;
                progress = 0f;
                title = header.getTitle();
                textYOffset = (int) (view.getTranslationY() + 0.5f);
                drawHeader(c, title, left, top, right, bottom, textYOffset, progress);
            }
        }
    }

    public final void drawHeader(Canvas c, String title, int left, int top, int right, int bottom, int yOffset, float progress) {
        paint.setColor(currentColor);

        int offsetTop = top + yOffset;
        int offsetBottom = bottom + yOffset;
        float bubbleExpansion = 0f;
        // The bubble is titleWidth plus textPadding wide with corner radius textPadding. It starts
        // half a padding in from the start edge and slides further in by progress times
        // bubbleInset.
        if (roundedMode == 1) {
            bubbleExpansion = progress * bubbleInset;
            float titleWidth = paint.measureText(title != null ? title : "");
            int halfPadding = textPadding >> 1;
            float bubbleLeft;
            float bubbleRight;

            if (rtl) {
                bubbleLeft = right - halfPadding - textPadding - titleWidth - bubbleExpansion;
            } else {
                bubbleLeft = left + halfPadding + bubbleExpansion;
            }
            if (rtl) {
                bubbleRight = right - halfPadding - bubbleExpansion;
            } else {
                bubbleRight = left + titleWidth + textPadding + halfPadding + bubbleExpansion;
            }

            // The drawRoundRect overload that takes float coordinates exists only from API 21, so
            // older devices draw through a RectF.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                c.drawRoundRect(bubbleLeft, offsetTop + verticalOffset, bubbleRight, offsetBottom, textPadding, textPadding, paint);
            } else {
                RectF rect = new RectF(bubbleLeft, offsetTop + verticalOffset, bubbleRight, offsetBottom);
                c.drawRoundRect(rect, textPadding, textPadding, paint);
            }
        } else {
            c.drawRect(left, offsetTop, right, offsetBottom, paint);
        }

        float textX;
        float baseline;
        if (rtl) {
            // In RTL the paint is right-aligned, so textX marks the right edge of the text.
            textX = right - textPadding - bubbleExpansion;
        } else {
            textX = left + textPadding + bubbleExpansion;
        }

        // Centers the text between offsetTop and offsetBottom, then shifts it down by
        // verticalOffset to match the bubble's top inset. Ascent is negative, so subtracting half
        // of descent plus ascent lowers the baseline to the visual center.
        float halfHeight = (offsetBottom - offsetTop) / 2f;
        float textHalfMetrics = (paint.descent() + paint.ascent()) / 2f;
        baseline = halfHeight - textHalfMetrics + offsetTop + verticalOffset;

        paint.setColor(textColor);
        // A null title draws an empty string, as it is measured in rounded mode above.
        c.drawText(title != null ? title : "", textX, baseline, paint);
    }

    /**
     * The new color is used from the next draw, when the pinned header's fill is worked out again.
     */
    public void setHeaderColor(int color) {
        this.headerColor = color;
    }

    public void setRoundedMode(int mode) {
        this.roundedMode = mode;
    }

    public void setBubbleInset(int px) {
        this.bubbleInset = px;
    }

    public interface HeaderProvider {
        SectionInfo getHeader(int itemPosition);
    }
}
