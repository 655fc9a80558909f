/*
 * Receives each change an ObservableList makes: resets, inserts, removals and replacements.
 */
package app.util.observable;

import java.util.List;

public interface ListObserver<T> {

    void onReset(List<T> items);

    void onInserted(int index, T item);

    void onRemoved(int index, T item);

    void onChanged(int index, T item, Object payload);

}
