/*
 * Per-position selection state and a selectability check, read and written during drag selection.
 */
package app.list.selection;

public interface SelectionStore {
    boolean isSelected(int position);

    void setSelected(int position, boolean selected);

    boolean canSelect(int position);
}
