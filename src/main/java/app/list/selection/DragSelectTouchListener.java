/*
 * Implements drag-to-select for a RecyclerView by intercepting touches and writing selection state
 * into a SelectionStore. A drag starts when a caller invokes selectPosition(true, index), or when
 * a vertical move that began in a side strip passes the touch slop. Once selecting is true, every
 * event is intercepted. onTouchEvent then maps the pointer to an adapter position and applies the
 * start item's state using selectMode. A Runnable reposted on the main handler every 25 ms scrolls
 * while the pointer sits in a top or bottom zone. UP or CANCEL ends the drag, and ModeListener
 * hears each real change of selecting or auto-scrolling.
 */
package app.list.selection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ModeListener {
        void onSelectingChanged(boolean selecting);

        void onAutoScrollChanged(boolean autoScrolling);
    }

    /**
     * Gap between scroll steps, which gives about 40 steps per second.
     */
    private static final int AUTO_SCROLL_DELAY_MS = 25;

    public final SelectionStore store;
    public RecyclerView recyclerView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ModeListener listener;

    // Keeps scrolling while the pointer stays inside a top or bottom edge zone.
    public final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The flags and scrollSpeed are read on each step, so onTouchEvent can change the
            // speed without reposting the runnable.
            if (autoScrollUp) {
                recyclerView.scrollBy(0, -scrollSpeed);
            } else if (autoScrollDown) {
                recyclerView.scrollBy(0, scrollSpeed);
            } else {
                // Not reposting here is what ends the loop once both flags are cleared.
                return;
            }
            handler.postDelayed(this, AUTO_SCROLL_DELAY_MS);
        }
    };

    /**
     * Y of an ACTION_DOWN that landed in the side strip, or -1 when it did not. A positive value
     * also restricts a strip-started drag to moves inside the strip.
     */
    public float lastDownY;
    /**
     * Height in px of the top and bottom auto-scroll zones. A negative value turns auto-scroll
     * off.
     */
    public int edgeSize;
    /**
     * Width of the strip where a drag can start: positive counts from the left edge, negative from
     * the right, and zero disables it.
     */
    public int edgeWidth = 0;
    public int listOffset;
    public int bottomOffset;
    /**
     * 0 selects a range and restores items that leave it; 1 paints every item passed over.
     */
    public int selectMode = 0;
    /**
     * Last position already applied, or -1 before the first move.
     */
    public int anchorIndex = -1;
    public int startIndex = 0;
    public boolean selecting = false;
    /**
     * Widest span reached in mode 0, or -1 right after a drag starts; used to know which items
     * need restoring.
     */
    public int rangeMin = 0;
    public int rangeMax = 0;
    public int topEdge = 0;
    public int bottomEdge = 0;
    public boolean autoScrollUp = false;
    public boolean autoScrollDown = false;
    public int scrollSpeed = 0;
    public boolean autoScrolling = false;
    /**
     * Each item's state before mode 0 first changed it, keyed by position.
     */
    public final Map<Integer, Boolean> selectionCache = new HashMap<>();

    public DragSelectTouchListener(Context context, SelectionStore store) {
        this.edgeSize = ViewUtils.dpToPx(context, 56.0F);
        this.listOffset = 0;
        this.bottomOffset = 0;
        this.store = store;
    }

    public void setEdgeWidth(int width) {
        edgeWidth = width;
    }

    public void setListener(ModeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        // With no items there is nothing to select, so the event is left to the list.
        if (adapter == null || adapter.getItemCount() == 0) {
            return false;
        }

        if (edgeWidth != 0 && !selecting) {
            int action = e.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Only a down inside the strip arms strip-start detection; -1 disarms it.
                lastDownY = isInEdge(rv, e.getX()) ? e.getY() : -1;
            } else if (lastDownY >= 0 && e.getAction() == MotionEvent.ACTION_MOVE) {
                int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                // The move must exceed the touch slop so a tap is not read as a drag: with a slop
                // of 8, moving from y 100 to 109 starts one.
                if (Math.abs(e.getY() - lastDownY) > slop) {
                    int index = findPosition(rv, e.getX(), e.getY());
                    // With no item under the finger or an item that cannot be selected, detection
                    // is disarmed for the rest of the gesture.
                    if (index == -1 || !selectPosition(true, index)) {
                        lastDownY = -1;
                    }
                }
            }
        }

        // Returning false leaves normal scrolling to the RecyclerView.
        if (!selecting) {
            return false;
        }

        // Kept for scrollRunnable, which scrolls this view.
        recyclerView = rv;

        // Zones are recomputed on each intercepted event so size changes are picked up: with
        // height 1000, edgeSize 147 and zero offsets, topEdge is 147 and bottomEdge is 853.
        if (edgeSize > -1) {
            int height = recyclerView.getMeasuredHeight();
            topEdge = listOffset + edgeSize;
            bottomEdge = height - edgeSize - bottomOffset;
        }

        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            stopDrag();
        }

        // Returning true routes the rest of the gesture to onTouchEvent.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getAction();
        float y = e.getY();
        // -1 when the pointer is between items or outside the list.
        int index = findPosition(rv, e.getX(), y);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopDrag();
            return;
        }

        if (action != MotionEvent.ACTION_MOVE) {
            return;
        }

        if (edgeSize > -1) {
            if (y <= topEdge) {
                autoScrollDown = false;
                // The loop is posted only on entering the zone; removeCallbacks first keeps a
                // second loop from running alongside.
                if (!autoScrollUp) {
                    autoScrollUp = true;
                    handler.removeCallbacks(scrollRunnable);
                    handler.postDelayed(scrollRunnable, AUTO_SCROLL_DELAY_MS);
                    setAutoScrolling(true);
                }
                // Speed is half the depth into the zone, capped at edgeSize: with topEdge 147 and
                // y 47, min(147, 100) is 100, giving 50 px per step.
                scrollSpeed = (int) Math.min(edgeSize, topEdge - y) / 2;
            } else if (y >= bottomEdge) {
                autoScrollUp = false;
                if (!autoScrollDown) {
                    autoScrollDown = true;
                    handler.removeCallbacks(scrollRunnable);
                    handler.postDelayed(scrollRunnable, AUTO_SCROLL_DELAY_MS);
                    setAutoScrolling(true);
                }
                scrollSpeed = (int) Math.min(edgeSize, y - bottomEdge) / 2;
            } else if (autoScrollUp || autoScrollDown) {
                handler.removeCallbacks(scrollRunnable);
                setAutoScrolling(false);
                autoScrollUp = false;
                autoScrollDown = false;
            }
        }

        if (index == -1 || anchorIndex == index) {
            return;
        }

        // A drag started from the strip only advances while the pointer stays in the strip.
        if (lastDownY > 0.0F && !isInEdge(rv, e.getX())) {
            return;
        }

        if (selectMode == 1) {
            // Every item passed over takes the state of the start item.
            int start = index > anchorIndex ? anchorIndex + 1 : index;
            // Together with start, this covers the items after the old anchor up to index, or from
            // index up to just before it: anchor 3 moving to 6 gives 4..6, and anchor 6 moving to
            // 2 gives 2..5.
            int end = index > anchorIndex ? index : anchorIndex - 1;
            // The start item was already toggled in selectPosition, so this reads its new state.
            boolean select = store.isSelected(startIndex);
            for (int i = start; i <= end; i++) {
                applySelection(i, select);
            }
            anchorIndex = index;
        } else if (selectMode == 0) {
            // The dragged range takes the start item's state; items leaving it get their cached state back.
            anchorIndex = index;
            // After selectPosition both bounds are -1, so the first move seeds them with index.
            rangeMin = rangeMin == -1 ? index : rangeMin;
            rangeMax = rangeMax == -1 ? index : rangeMax;
            if (index > rangeMax) {
                rangeMax = index;
            }
            if (index < rangeMin) {
                rangeMin = index;
            }
            // With start 5, moving to 8 sets 5..8; moving back to 6 sets 5..6 and restores 7..8
            // from the cache.
            applyRange(store.isSelected(startIndex), startIndex, anchorIndex, rangeMin, rangeMax);
            // Back at the start, the range collapses so later restores only cover the new span.
            if (startIndex == anchorIndex) {
                rangeMax = startIndex;
                rangeMin = startIndex;
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Returns the adapter position of the child under the point, or -1 when there is none.
     */
    public final int findPosition(RecyclerView rv, float x, float y) {
        View view = rv.findChildViewUnder(x, y);
        return view != null ? rv.getChildAdapterPosition(view) : -1;
    }

    public final boolean isInEdge(View view, float x) {
        if (edgeWidth == 0) {
            return false;
        }
        // With edgeWidth -48 and a width of 1080, only x above 1032 counts as in the strip.
        return (edgeWidth > 0 && x < edgeWidth)
                || (edgeWidth < 0 && x > view.getMeasuredWidth() + edgeWidth);
    }

    /**
     * Clearing the cache on every change keeps originals from one drag out of the next; the
     * listener hears only real changes.
     */
    public final void setSelecting(boolean value) {
        if (selecting == value) {
            return;
        }
        selectionCache.clear();
        selecting = value;
        if (listener != null) {
            listener.onSelectingChanged(value);
        }
    }

    public final void setAutoScrolling(boolean value) {
        if (autoScrolling == value) {
            return;
        }
        autoScrolling = value;
        if (listener != null) {
            listener.onAutoScrollChanged(value);
        }
    }

    /**
     * Ends selecting and stops auto-scroll; anchor and range bounds are reset on the next
     * selectPosition.
     */
    public final void stopDrag() {
        setSelecting(false);
        autoScrollUp = false;
        autoScrollDown = false;
        handler.removeCallbacks(scrollRunnable);
        setAutoScrolling(false);
    }

    /**
     * With enable true, starts a drag at index by toggling its state, returning false if a drag is
     * already running or the item cannot be selected. With enable false, it only resets
     * bookkeeping and auto-scroll.
     */
    public boolean selectPosition(boolean enable, int index) {
        if (enable && selecting) {
            return false;
        }

        // Reset so the first move seeds a fresh range.
        anchorIndex = -1;
        rangeMin = -1;
        rangeMax = -1;
        handler.removeCallbacks(scrollRunnable);
        setAutoScrolling(false);
        autoScrollUp = false;
        autoScrollDown = false;

        if (!enable) {
            startIndex = -1;
            return false;
        }

        if (!store.canSelect(index)) {
            setSelecting(false);
            startIndex = -1;
            return false;
        }

        // The toggled state becomes the state the whole drag applies.
        boolean newState = !store.isSelected(index);
        store.setSelected(index, newState);
        setSelecting(true);
        startIndex = index;
        anchorIndex = index;
        return true;
    }

    public final void applySelection(int index, boolean value) {
        // Items that cannot be selected are always set false, even when value is true.
        store.setSelected(index, value && store.canSelect(index));
    }

    /**
     * The parameters shadow the fields of the same names; values are passed in by onTouchEvent.
     */
    public final void applyRange(boolean value, int startIndex, int anchorIndex, int rangeMin, int rangeMax) {
        if (startIndex == anchorIndex) {
            for (int i = rangeMin; i <= rangeMax; i++) {
                if (i != startIndex) {
                    // A position never cached reads as null, so it is restored as unselected.
                    boolean original = selectionCache.get(i) == Boolean.TRUE;
                    applySelection(i, original);
                }
            }
            return;
        }

        int min = Math.min(startIndex, anchorIndex);
        int max = Math.max(startIndex, anchorIndex);

        for (int i = min; i <= max; i++) {
            // Only the first visit is cached, so the original survives repeated passes over an
            // item.
            if (!selectionCache.containsKey(i)) {
                selectionCache.put(i, store.isSelected(i));
            }
            applySelection(i, value);
        }

        // Items between the widest bounds and the current span, on either side, get their cached
        // state back.
        if (rangeMin > -1) {
            for (int i = rangeMin; i < min; i++) {
                boolean original = selectionCache.get(i) == Boolean.TRUE;
                applySelection(i, original);
            }
        }
        if (rangeMax > -1) {
            for (int i = max + 1; i <= rangeMax; i++) {
                boolean original = selectionCache.get(i) == Boolean.TRUE;
                applySelection(i, original);
            }
        }
    }
}
