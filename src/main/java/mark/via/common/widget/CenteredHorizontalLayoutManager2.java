/*
 * Lays out every adapter item in one horizontal row: when the items together are narrower than the
 * RecyclerView they are centred, otherwise the row scrolls and the scroll position is clamped so
 * neither end passes the edge. onLayoutChildren fills totalWidth and places items from
 * scrollOffset; scrollHorizontallyBy reads totalWidth and updates scrollOffset, so scrolling needs
 * a layout to have run first. scrollToPosition only resets the offset and asks for a new layout.
 */
package mark.via.common.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CenteredHorizontalLayoutManager2 extends RecyclerView.LayoutManager {

    /**
     * Sum of decorated widths of all items from the last layout; it is 0 before any layout, and
     * scrollHorizontallyBy then refuses to scroll.
     */
    public int totalWidth = 0;
    /**
     * Pixels scrolled from the left edge, kept between 0 and totalWidth minus the RecyclerView
     * width, and reused as the start of the row on the next layout.
     */
    public int scrollOffset = 0;

    public CenteredHorizontalLayoutManager2() {
        setAutoMeasureEnabled(true);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every attached view is scrapped so the row is rebuilt from position 0 on each layout
        // pass.
        detachAndScrapAttachedViews(recycler);
        totalWidth = 0;
        int itemCount = getItemCount();

        if (itemCount == 0 || state.isPreLayout()) {
            return;
        }

        int parentWidth = getWidth();
        List<View> viewList = new ArrayList<>();

        // Each item is created, added and measured, including ones off screen, so the cost of a
        // layout grows with the item count.
        for (int i = 0; i < itemCount; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            totalWidth += getDecoratedMeasuredWidth(child);
            viewList.add(child);
        }

        int startX;
        // For example, an 800 px parent with 500 px of items starts at x = 150; with 1200 px of
        // items scrolled by 100 it starts at x = -100.
        if (totalWidth < parentWidth) {
            startX = (parentWidth - totalWidth) / 2;
        } else {
            startX = -scrollOffset;
        }

        int currentX = startX;
        for (View view : viewList) {
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            // Every item is placed with its top at 0 and its own measured height, side by side
            // with no gaps.
            layoutDecoratedWithMargins(view, currentX, 0, currentX + width, height);
            currentX += width;
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (totalWidth <= getWidth()) {
            return 0;
        }

        int scrollBy = dx;
        int newOffset = scrollOffset + scrollBy;

        // Clamp example: width 800, total 1200, so the offset may go up to 400; at offset 300 a dx
        // of 250 becomes 100, and the shorter amount returned tells RecyclerView the edge was
        // reached.
        if (newOffset < 0) {
            scrollBy = -scrollOffset;
        } else if (newOffset > totalWidth - getWidth()) {
            scrollBy = totalWidth - getWidth() - scrollOffset;
        }

        scrollOffset += scrollBy;

        // Children move opposite to the scroll direction by the clamped amount, without a new
        // layout.
        offsetChildrenHorizontal(-scrollBy);

        return scrollBy;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void scrollToPosition(int state) {
        // The position argument is not used; the row always returns to its start.
        scrollOffset = 0;

        requestLayout();
    }
}
