package app.homepage.style;

/**
 * Homepage custom design switches, packed in one int: bit 0 hides the search part, bit 1 selects
 * the other icon style.
 */
public class BitmapCache {
    public int value;

    public BitmapCache(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean getBackground() {
        return (this.value & 1) != 0;
    }

    public void setBackground(boolean background) {
        // Sets or clears bit 0 only; bit 1 and any higher bits are kept.
        this.value = background ? this.value | 1 : this.value & ~1;
    }

    public boolean getForeground() {
        return (this.value & 2) != 0;
    }

    public void setForeground(boolean foreground) {
        // Sets or clears bit 1 only, leaving bit 0 untouched.
        this.value = foreground ? this.value | 2 : this.value & ~2;
    }

    @Override
    public String toString() {
        return "BitmapCache{" + Integer.toHexString(this.value) + "}";
    }
}
