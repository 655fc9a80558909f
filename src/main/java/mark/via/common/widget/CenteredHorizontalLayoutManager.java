/*
 * Lets LinearLayoutManager place its children as usual, then, when the attached children together
 * are narrower than the RecyclerView, shifts every one of them right by half the leftover width so
 * the row sits centred.
 */
package mark.via.common.widget;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenteredHorizontalLayoutManager extends LinearLayoutManager {

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);

        // Pre-layout is skipped so the positions RecyclerView records for change animations are
        // not shifted.
        if (getChildCount() == 0 || state.isPreLayout()) {
            return;
        }

        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                totalWidth += getDecoratedMeasuredWidth(child);
            }
        }

        int parentWidth = getWidth();
        if (totalWidth < parentWidth) {
            // For example, a 1000 px wide parent with children summing to 600 px moves each child
            // 200 px right; if the children already fill the width, nothing moves.
            int offset = (parentWidth - totalWidth) / 2;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != null) {
                    child.offsetLeftAndRight(offset);
                }
            }
        }
    }

    protected CenteredHorizontalLayoutManager() {
        super(null);
    }
}
