package app.ui.cell;

import app.copilot.CopilotSuggestion;

/**
 * Holds a {@link CopilotSuggestion} item with a mutable selection
 *
 * Used with {@link app.ui.cell.CategoryItemBinder}
 */
public class SelectableItem {
    /**
     * Immutable suggestion; only the selection flag changes after construction.
     */
    public final CopilotSuggestion item;
    /**
     * Public and mutable, so the binder reads whatever state it holds at bind time.
     */
    public boolean selected;

    /**
     * Creates an instance
     *
     * @param item The suggestion
     * @param selected Initial selection state
     */
    public SelectableItem(CopilotSuggestion item, boolean selected) {
        this.item = item;
        this.selected = selected;
    }

    /**
     * Returns the suggestion
     *
     * @return Suggestion instance
     */
    public CopilotSuggestion getItem() {
        return item;
    }

    /**
     * Returns the selection state
     *
     * @return True if selected
     */
    public boolean getSelected() {
        return selected;
    }
}
