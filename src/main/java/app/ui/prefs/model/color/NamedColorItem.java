package app.ui.prefs.model.color;

/**
 * A fixed colour with a name for accessibility; swatches are the same when their colours are, so
 * a saved colour finds its swatch whatever name it was made with.
 */
public class NamedColorItem extends ColorItem {

    public final int color;
    public final String name;

    public NamedColorItem(int color, String name) {
        this.color = color;
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // The name is ignored, so two swatches with the same colour are equal.
        return o instanceof NamedColorItem && ((NamedColorItem) o).color == color;
    }

    @Override
    public int hashCode() {
        // The colour alone, consistent with equals ignoring the name.
        return color;
    }
}
