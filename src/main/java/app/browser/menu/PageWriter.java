/*
 * Snaps a horizontal RecyclerView to whole pages and reports page changes to a listener. attachTo
 * must come first, because every other method reads recyclerView. When a drag starts, the page
 * under the scroll offset is recorded. When scrolling goes idle, snap scrolls to the nearest page,
 * clamped to within pagesPerFling of that recorded page.
 */
package app.browser.menu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a horizontally paged list to whole pages (one list width each) and reports the adapter
 * position at the start of the page: while the list moves and once it has settled.
 */
public class PageWriter {

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position);
    }

    /** How many pages one fling may move. */
    public final int pagesPerFling;
    public RecyclerView recyclerView;
    public OnPageChangeListener listener;
    public int dragStartPage;

    public PageWriter(int pagesPerFling) {
        // Values below 1 are raised to 1, so a fling can always reach at least the next page.
        this.pagesPerFling = Math.max(1, pagesPerFling);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    dragStartPage = currentPage(0.5f);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    snap();
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (listener != null && dx != 0) {
                    // Reported only for horizontal movement.
                    listener.onPageScrolled(firstVisiblePosition());
                }
            }
        });
    }

    public int pageWidth() {
        return recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
    }

    public int currentPage(float round) {
        int width = pageWidth();
        // round is added before truncating. With width 1000 and offset 1500, round 0.5 gives page
        // 2 (the nearest page) and round 0 gives page 1. A list with no width yet counts as page
        // 0.
        return width <= 0 ? 0 : (int) (recyclerView.computeHorizontalScrollOffset() / (float) width + round);
    }

    public int firstVisiblePosition() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        return manager instanceof LinearLayoutManager ? ((LinearLayoutManager) manager).findFirstVisibleItemPosition() : 0;
    }

    public void snap() {
        int width = pageWidth();
        if (width <= 0) {
            return;
        }
        int offset = recyclerView.computeHorizontalScrollOffset();
        int page = currentPage(0.5f);
        // With dragStartPage 2, pagesPerFling 1 and nearest page 5, the result is clamped to page
        // 3.
        page = Math.max(dragStartPage - pagesPerFling, Math.min(dragStartPage + pagesPerFling, page));
        int target = page * width;
        if (target != offset) {
            // The smooth scroll ends in another idle state, which calls snap again. By then the
            // offset matches the target, so onPageSelected fires once the list has settled.
            recyclerView.smoothScrollBy(target - offset, 0);
        } else if (listener != null) {
            listener.onPageSelected(firstVisiblePosition());
        }
        // Recording the settled page makes the next snap clamp around it.
        dragStartPage = page;
    }
}
