package mark.via.common.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out every item in one row. A row narrower than the parent is centred; a wider row can be
 * scrolled horizontally.
 */
public class CenteredHorizontalLayoutManager2 extends RecyclerView.o_2 {

    public int totalWidth = 0;
    public int scrollOffset = 0;

    public CenteredHorizontalLayoutManager2() {
        C1(true);
    }

    @Override
    public RecyclerView.p E() {
        return new RecyclerView.p(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void Z0(RecyclerView.v recycler, RecyclerView.z state) {
        // Detaches all views first, because every item is added back below.
        x(recycler);
        totalWidth = 0;
        int itemCount = Z();

        if (itemCount == 0 || state.e()) {
            return;
        }

        int parentWidth = p0();
        List<View> viewList = new ArrayList<>();

        for (int i = 0; i < itemCount; i++) {
            // Every item is measured and added, none are recycled, so this only suits short lists.
            View child = recycler.o(i);
            e(child);
            C0(child, 0, 0);
            totalWidth += T(child);
            viewList.add(child);
        }

        int startX;
        if (totalWidth < parentWidth) {
            startX = (parentWidth - totalWidth) / 2;
        } else {
            // A wide row starts at the current scroll position, so a relayout keeps the scroll.
            startX = -scrollOffset;
        }

        int currentX = startX;
        for (View view : viewList) {
            int width = T(view);
            int height = S(view);
            A0(view, currentX, 0, currentX + width, height);
            currentX += width;
        }
    }

    @Override
    public int z1(int dx, RecyclerView.v recycler, RecyclerView.z state) {
        // A row that fits the parent cannot scroll.
        if (totalWidth <= p0()) {
            return 0;
        }

        int scrollBy = dx;
        int newOffset = scrollOffset + scrollBy;

        // Clamps the offset to 0..totalWidth-parentWidth. Example: total 1500, parent 1000, offset
        // 400, dx 300 is cut to 100.
        if (newOffset < 0) {
            scrollBy = -scrollOffset;
        } else if (newOffset > totalWidth - p0()) {
            scrollBy = totalWidth - p0() - scrollOffset;
        }

        scrollOffset += scrollBy;

        E0(-scrollBy);

        return scrollBy;
    }

    @Override
    public boolean l() {
        return true;
    }

    @Override
    public void A1(int state) {
        // A jump to a position resets the scroll to the row's start, whatever the position is.
        scrollOffset = 0;

        w1();
    }
}
