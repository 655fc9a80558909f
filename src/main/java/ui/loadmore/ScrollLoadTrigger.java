/*
 * Scroll listener that calls LoadMoreListener.onLoadMore when the list cannot scroll further down
 * and no load is running or finished. It fires when a scroll settles at the bottom, or one frame
 * later through a posted check when the list moves outside a drag or fling. Both paths set
 * scrollState to 0 first, so the caller must set it back to 1 or 2 when the load ends.
 */
package ui.loadmore;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class ScrollLoadTrigger extends RecyclerView.OnScrollListener {

    public boolean scrolling = false;
    // 0 = loading, 1 = idle, 2 = nothing more to load
    public int scrollState = 1;

    public LoadMoreListener loadMoreListener = null;

    private void triggerLoadIfAtEnd(WeakReference<RecyclerView> recyclerReference) {
        RecyclerView view = recyclerReference.get();
        if (view == null) {
            return;
        }

        if (scrollState != 0 && scrollState != 2 && loadMoreListener != null) {
            setScrollState(0);
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        scrolling = !(newState == RecyclerView.SCROLL_STATE_IDLE);

        if (loadMoreListener != null
                && (scrollState != 0 && scrollState != 2)
                && !recyclerView.canScrollVertically(1)
                && newState == RecyclerView.SCROLL_STATE_IDLE) {

            setScrollState(0);
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (!scrolling && dy != 0 && loadMoreListener != null && (scrollState != 0 && scrollState != 2) && !recyclerView.canScrollVertically(1)) {
            // The weak reference lets the posted check skip a RecyclerView that has been
            // collected. The check reads scrollState again, so later posted checks skip while a
            // load runs.
            final WeakReference<RecyclerView> recyclerWeakReference = new WeakReference<>(recyclerView);
            recyclerView.post(() -> triggerLoadIfAtEnd(recyclerWeakReference));
        }
    }

    public void setScrollState(int scrollState) {
        this.scrollState = scrollState;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
