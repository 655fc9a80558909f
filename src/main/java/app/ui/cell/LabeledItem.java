package app.ui.cell;

/**
 * Generic item identified by a key with display label
 */
public interface LabeledItem {
    /**
     * Text label shown to the user
     *
     * @return Display label
     */
    CharSequence getLabel();

    /**
     * Unique key used for diffing
     *
     * @return Unique key
     */
    String getKey();
}
