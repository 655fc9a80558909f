package app.ui.cell;

/**
 * Simple key plus label implementation of {@link LabeledItem}
 */
public class KeyedLabelItem implements LabeledItem {
    /**
     * Both fields are public and mutable; changing the key of a listed item breaks diff identity.
     */
    public CharSequence label;
    public String key;

    /**
     * Builds an entry with the specified key and label
     *
     * @param key   Unique key
     * @param label Display label
     */
    public KeyedLabelItem(String key, CharSequence label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Text label shown to the user
     *
     * @return Label text
     */
    @Override
    public CharSequence getLabel() {
        return this.label;
    }

    /**
     * Unique key for diffing and identification
     *
     * @return Key string
     */
    @Override
    public String getKey() {
        return this.key;
    }
}
