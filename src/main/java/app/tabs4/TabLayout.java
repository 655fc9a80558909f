/*
 * Shows a horizontal row of TextView titles, one per ViewPager2 page, and keeps it in step with
 * the pager. setupWithViewPager builds the titles and registers pageCallback. From then on, page
 * changes from swipes or title taps come back through select, which sets each title's alpha and
 * selected state and asks for a redraw. dispatchDraw then paints the indicator under the selected
 * title. The style setters store their values for titles built later and apply them to titles that
 * already exist.
 */
package app.tabs4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of page titles for a ViewPager2: tapping a title shows its page, and the title of the
 * current page is drawn fully opaque with an indicator line under it.
 */
public class TabLayout extends LinearLayout {
    /**
     * A title's index in this list equals its page position.
     */
    private final List<TextView> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int tabPadding;
    private int textColor = Color.BLACK;
    private int textSizePx;
    private boolean allCaps = true;
    private Typeface typeface;
    private int typefaceStyle = Typeface.NORMAL;
    /**
     * -1 means no title is selected, and dispatchDraw then draws no indicator.
     */
    private int selected = -1;
    private ViewPager2 pager;

    /**
     * Kept in a field so the same instance can be unregistered when another pager is bound.
     */
    private final ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWillNotDraw(false);
        // Sizes are given in dp. At density 3, the indicator is 6 px tall and the padding is 36
        // px.
        float density = context.getResources().getDisplayMetrics().density;
        indicatorHeight = Math.round(2 * density);
        tabPadding = Math.round(12 * density);
        // The indicator starts in the initial text colour. Later calls to setTextColor do not
        // change it.
        indicatorPaint.setColor(textColor);
    }

    /**
     * The indicator is drawn by this view, so this view redraws itself.
     */
    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        for (TextView tab : tabs) {
            tab.setTextColor(color);
        }
    }

    /**
     * The value is in pixels. Titles built later use it only when it is positive.
     */
    public void setTextSize(int px) {
        textSizePx = px;
        for (TextView tab : tabs) {
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        for (TextView tab : tabs) {
            tab.setAllCaps(allCaps);
        }
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
        for (TextView tab : tabs) {
            tab.setTypeface(typeface, style);
        }
    }

    /**
     * Builds one title per page and follows the pager from then on; a pager bound before is let go.
     */
    public void setupWithViewPager(ViewPager2 viewPager, String[] titles) {
        // Stops the old pager from driving this row.
        if (pager != null) {
            pager.unregisterOnPageChangeCallback(pageCallback);
        }
        pager = viewPager;
        removeAllViews();
        tabs.clear();
        // Cleared so that no stale index is drawn before select runs.
        selected = -1;
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setTextColor(textColor);
            if (textSizePx > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
            tab.setAllCaps(allCaps);
            tab.setTypeface(typeface, typefaceStyle);
            // A final copy of i, which the click listener captures.
            final int position = i;
            tab.setOnClickListener(v -> {
                if (pager != null) {
                    pager.setCurrentItem(position, true);
                }
            });
            tabs.add(tab);
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page at once, instead of waiting for the first page change.
        select(viewPager.getCurrentItem());
        viewPager.registerOnPageChangeCallback(pageCallback);
    }

    /**
     * A position outside the title range selects no title, and no indicator is drawn.
     */
    private void select(int position) {
        selected = position;
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the line lies on top of the titles.
        super.dispatchDraw(canvas);
        if (selected < 0 || selected >= tabs.size()) {
            return;
        }
        View tab = tabs.get(selected);
        // The line covers the text area minus the padding, along the bottom indicatorHeight
        // pixels. Example: a title at left 100 and right 300 with padding 36 gives a line from 136
        // to 264.
        canvas.drawRect(tab.getLeft() + tabPadding, getHeight() - indicatorHeight,
                tab.getRight() - tabPadding, getHeight(), indicatorPaint);
    }
}
