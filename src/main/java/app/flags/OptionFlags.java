/*
 * Names nine bits of a BitFlags, from 1 up to 256, as text style options, with setters that return
 * this so calls can be chained. getInstance lazily creates one shared object that starts with no
 * bits set.
 */
package app.flags;

public class OptionFlags extends BitFlags {
    /**
     * Created by the first getInstance call and returned to every caller after that, so a change
     * made by one caller is seen by all of them.
     */
    public static OptionFlags instance;

    public OptionFlags(int i) {
        super(i);
    }

    public static OptionFlags getInstance() {
        if (instance == null) {
            instance = new OptionFlags(0);
        }
        return instance;
    }

    public boolean isHighlighted() {
        return hasFlags(128);
    }

    public boolean isBoldFlag() {
        return hasFlags(256);
    }

    public boolean isSerif() {
        return hasFlags(32);
    }

    public boolean isItalicFlag() {
        return hasFlags(2);
    }

    public boolean isStruck() {
        return hasFlags(64);
    }

    public boolean isSansSerif() {
        return hasFlags(1);
    }

    public boolean isMonospace() {
        return hasFlags(4);
    }

    public boolean isSmallCaps() {
        return hasFlags(16);
    }

    public boolean isUnderlined() {
        return hasFlags(8);
    }

    public OptionFlags setHighlighted(boolean z) {
        setFlag(128, z);
        return this;
    }

    public OptionFlags setBoldFlag(boolean z) {
        setFlag(256, z);
        return this;
    }

    public OptionFlags setItalicFlag(boolean z) {
        setFlag(2, z);
        return this;
    }

    public OptionFlags setSerif(boolean z) {
        setFlag(32, z);
        return this;
    }

    public OptionFlags setStruck(boolean z) {
        setFlag(64, z);
        return this;
    }

    public OptionFlags setMonospace(boolean z) {
        setFlag(4, z);
        return this;
    }

    public OptionFlags setSansSerif(boolean z) {
        setFlag(1, z);
        return this;
    }

    public OptionFlags setSmallCaps(boolean z) {
        setFlag(16, z);
        return this;
    }

    public OptionFlags setUnderlined(boolean z) {
        setFlag(8, z);
        return this;
    }

    /**
     * Chains seven setters over bits 1, 2, 4, 8, 16, 32 and 64, so setAll(true) on flags 0 gives
     * 127 and setAll(false) keeps only bits 128 and 256.
     */
    public OptionFlags setAll(boolean z) {
        // Sets every style bit except highlighted and bold.
        return setSansSerif(z).setMonospace(z).setUnderlined(z).setSmallCaps(z).setSerif(z).setStruck(z).setItalicFlag(z);
    }

    /**
     * Sets or clears bits 128 and 256 together, the two that setAll leaves alone; true on flags 0
     * gives 384.
     */
    public OptionFlags setHighlightAndBold(boolean z) {
        setHighlighted(z);
        return setBoldFlag(z);
    }
}
