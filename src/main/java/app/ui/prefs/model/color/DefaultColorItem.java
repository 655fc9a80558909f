package app.ui.prefs.model.color;

/**
 * The swatch for "no colour of my own": the theme's default background.
 */
public class DefaultColorItem extends ColorItem {

    @Override
    public boolean equals(Object o) {
        // All instances are equal, so any default swatch matches the saved default.
        return o instanceof DefaultColorItem;
    }

    @Override
    public int hashCode() {
        // One hash for all instances, consistent with equals.
        return DefaultColorItem.class.hashCode();
    }
}
