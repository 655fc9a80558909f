/*
 * Wraps an ArrayList and reports each mutation made through its methods to registered ListObserver
 * instances. Observers are notified after the change is applied, so they see the updated list.
 * Changes made directly to the list returned by getItems bypass notification.
 */
package app.util.observable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ObservableList<T> {

    @NonNull
    public final List<T> items = new ArrayList<>();
    @Nullable
    public List<ListObserver<T>> listeners = null;

    public T get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public void replaceAll(List<T> items) {
        this.items.clear();
        // A null argument just clears the list; observers still get a reset with the now empty
        // list.
        if (items != null) {
            this.items.addAll(items);
        }
        notifyReset();
    }

    public void add(int index, T item) {
        items.add(index, item);
        notifyInserted(index, item);
    }

    public void removeAt(int index) {
        // The removed element is passed to observers so they can tell what left that position; an
        // out-of-range index throws before anyone is notified.
        notifyRemoved(index, items.remove(index));
    }

    public void set(int index, T item, Object payload) {
        items.set(index, item);
        notifyChanged(index, item, payload);
    }

    public void addListener(ListObserver<T> listener) {
        if (listener == null) {
            return;
        }
        // The observer list is created on first registration; null listeners are ignored, and the
        // same listener added twice is notified twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public final void notifyReset() {
        if (listeners == null) return;
        for (ListObserver<T> listener : listeners) {
            // Observers receive the live backing list rather than a copy.
            listener.onReset(items);
        }
    }

    public final void notifyInserted(int index, T item) {
        if (listeners == null) return;
        for (ListObserver<T> listener : listeners) {
            listener.onInserted(index, item);
        }
    }

    public final void notifyRemoved(int index, T item) {
        if (listeners == null) return;
        for (ListObserver<T> listener : listeners) {
            listener.onRemoved(index, item);
        }
    }

    public final void notifyChanged(int index, T item, Object payload) {
        if (listeners == null) return;
        for (ListObserver<T> listener : listeners) {
            listener.onChanged(index, item, payload);
        }
    }

}
