/*
 * Tracks which list positions are selected and whether selection mode is on, reporting count and
 * mode changes to one listener. The positions live in an unordered set, so any ordering comes from
 * getSelectedPositions, and moveSelection rewrites the set to follow an item moved between
 * indexes.
 */
package app.ui.list;

import java.util.Arrays;
import java.util.HashSet;

public class SelectionManager {

    public boolean inSelectionMode = false;
    public final HashSet<Integer> selectedPositions = new HashSet<>();
    public SelectionListener listener = null;

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    // When reversed, the positions come back sorted in descending order.
    public int[] getSelectedPositions(boolean isReversed) {
        // Without reversal the order is the HashSet's iteration order, not sorted. Reversal sorts
        // ascending and swaps ends inward, e.g. {3, 1, 7} gives [7, 3, 1]; an empty set gives an
        // empty array.
        int[] positions = new int[selectedPositions.size()];
        int i = 0;
        for (Integer integer : selectedPositions)
            positions[i++] = integer;
        if (isReversed) {
            Arrays.sort(positions);
            int startIndex = 0, endIndex = positions.length - 1, tmp;
            while (startIndex < endIndex) {
                tmp = positions[startIndex];
                positions[startIndex] = positions[endIndex];
                positions[endIndex] = tmp;
                ++startIndex;
                --endIndex;
            }
        }
        return positions;
    }

    public boolean isSelectionMode() {
        return inSelectionMode;
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * Renumbers selections after an item moves, shifting those in between by one. Up from 5 to 2:
     * 5 becomes 2 and 2, 3, 4 become 3, 4, 5, so {2, 5, 7} turns into {3, 2, 7}. Down from 2 to 5:
     * 2 becomes 5 and 3, 4, 5 become 2, 3, 4. The count is unchanged, so no listener call.
     */
    public void moveSelection(int from, int to) {
        if (from == to || selectedPositions.isEmpty())
            return;
        int[] positions = getSelectedPositions(false);
        if (from > to) { // moved up
            for (int i = 0; i < positions.length; ++i)
                if (positions[i] >= to && positions[i] <= from)
                    positions[i] = positions[i] == from ? to : positions[i] + 1;
        } else if (to > from) { // moved down
            for (int i = 0; i < positions.length; ++i)
                if (positions[i] >= from && positions[i] <= to)
                    positions[i] = positions[i] == from ? to : positions[i] - 1;
        }
        // The set is rebuilt from the finished array, so a shifted value cannot collide with an
        // original one part-way through.
        selectedPositions.clear();
        for (int position : positions)
            selectedPositions.add(position);
    }

    /**
     * endPosition is exclusive: (2, 5) adds 2, 3 and 4. The listener is called with no null check,
     * so it must be set first.
     */
    public void selectRange(int startPosition, int endPosition) {
        for (int i = startPosition; i < endPosition; ++i)
            selectedPositions.add(i);
        listener.onSelectionCountChanged(selectedPositions.size());
    }

    public void selectAll(int[] positions) {
        for (int position : positions)
            selectedPositions.add(position);
        listener.onSelectionCountChanged(selectedPositions.size());
    }

    public boolean toggleSelection(int position) {
        return setSelected(position, !isSelected(position));
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false without notifying when the position already has that state, so a repeated call
     * changes nothing.
     */
    public boolean setSelected(int position, boolean selected) {
        if (isSelected(position) == selected)
            return false;
        if (selected)
            selectedPositions.add(position);
        else
            selectedPositions.remove(position);
        if (listener != null)
            listener.onSelectionCountChanged(selectedPositions.size());
        return true;
    }

    public void setSelectionMode(boolean selectionMode) {
        if (inSelectionMode == selectionMode)
            return;
        inSelectionMode = selectionMode;
        // Leaving selection mode drops every selection but reports only the mode change, not a new
        // count.
        if (!selectionMode)
            selectedPositions.clear();
        if (listener != null)
            listener.onSelectionModeChanged(selectionMode);
    }

    public void deselectRange(int startPosition, int endPosition) {
        for (int i = startPosition; i < endPosition; ++i)
            selectedPositions.remove(i);
        listener.onSelectionCountChanged(selectedPositions.size());
    }

    public void deselectAll(int[] positions) {
        for (int position : positions)
            selectedPositions.remove(position);
        listener.onSelectionCountChanged(selectedPositions.size());
    }

    /**
     * An empty selection returns early, so the listener hears nothing.
     */
    public void clearSelection() {
        if (selectedPositions.isEmpty())
            return;
        selectedPositions.clear();
        listener.onSelectionCountChanged(selectedPositions.size());
    }

    public interface SelectionListener {
        void onSelectionCountChanged(int count);

        void onSelectionModeChanged(boolean selectionMode);
    }
}
