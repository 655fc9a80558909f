/*
 * Sizes every child to an equal share of the RecyclerView along the layout orientation so that
 * itemsPerPage items fill one screen. Each layout-params path runs through applyPageSize, and
 * checkLayoutParams marks params with a stale width as invalid so RecyclerView builds new ones
 * through generateLayoutParams. Changing itemsPerPage requests a new layout so the sizes are
 * recomputed.
 */
package mark.via.common.widget;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutPagerManager extends LinearLayoutManager {

    public int itemsPerPage;

    public LinearLayoutPagerManager(Context context, int orientation, int itemsPerPage,
                                    boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.itemsPerPage = itemsPerPage;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        RecyclerView.LayoutParams params = super.generateDefaultLayoutParams();
        return applyPageSize(params);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        RecyclerView.LayoutParams params = super.generateLayoutParams(lp);
        return applyPageSize(params);
    }

    /**
     * Width (horizontal) or height (vertical) divided by itemsPerPage and rounded: 1080 / 4 gives
     * 270, 1000 / 3 gives 333. Before the RecyclerView has a size this is 0.
     */
    public final int getPageSize() {
        return Math.round(
                (float) (getOrientation() == HORIZONTAL ? getWidth() : getHeight()) / itemsPerPage
        );
    }

    public void setItemsPerPage(int itemsPerPage) {
        // Setting the current value again returns without a layout pass.
        if (itemsPerPage == this.itemsPerPage) return;
        this.itemsPerPage = itemsPerPage;
        requestLayout();
    }

    /**
     * Changes the given params in place and returns the same object; only the dimension along the
     * orientation is set.
     */
    public final RecyclerView.LayoutParams applyPageSize(RecyclerView.LayoutParams lp) {
        int size = getPageSize();
        if (getOrientation() == HORIZONTAL) {
            lp.width = size;
        } else {
            lp.height = size;
        }
        return lp;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Params whose width no longer equals the page size, for example after a resize or
        // setItemsPerPage, fail this check and are regenerated with the new size.
        return super.checkLayoutParams(lp) && lp.width == getPageSize();
    }
}
