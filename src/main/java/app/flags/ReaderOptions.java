/*
 * Names bits of a BitFlags as reader options and adds a dirty field outside the int. Some bits are
 * stored inverted, so their getters report true while the bit is clear. Two pairs of bits encode a
 * mode from 1 to 3 through setDisplayMode and setTouchMode. isTwoPageSpread is the only getter
 * that mixes the dirty field with the bits.
 */
package app.flags;

public class ReaderOptions extends BitFlags {
    /**
     * Not part of flags, so the equals and hashCode inherited from BitFlags ignore it, and
     * getFlags does not carry it.
     */
    public boolean dirty;

    public boolean isLocalOnly() {
        // Inverted: true while bit 268435456 is clear. setSyncable(true) clears that bit, so this
        // returns true afterwards, and setSyncable(false) sets it, so this returns false.
        return !hasFlags(268435456);
    }

    public boolean isWideMargins() {
        return hasFlags(65536);
    }

    public boolean isShowLineNumbers() {
        return hasFlags(4096);
    }

    public boolean isMultiColumn() {
        return hasFlags(4);
    }

    public boolean isRecentlyUsed() {
        return hasFlags(16384);
    }

    public boolean isTapScrollEnabled() {
        return hasFlags(1073741824);
    }

    public boolean isAutoSaveEnabled() {
        return hasFlags(536870912);
    }

    public boolean isTwoPageSpread() {
        // With the italic bit 32 set, the result follows the dirty field; with it clear, it
        // follows the hyphenated bit 16. Flags 48 with dirty false give false, and flags 16 give
        // true.
        return (isItalicText() && isDirty()) || (!isItalicText() && isHyphenated());
    }

    public void setPrimary(boolean z) {
        setFlag(1, z);
    }

    public void setAnimatedTransition(boolean z) {
        setFlag(32768, z);
    }

    public void setHighContrast(boolean z) {
        setFlag(8388608, z);
    }

    /**
     * Modes 0, 1 and 2 clear bit 262144 and set 131072 only for 2. Mode 3 sets 262144 and clears
     * 131072. Any other value leaves both bits as they were, and mode 0 reads back as 1.
     */
    public void setDisplayMode(int i) {
        if (i == 0 || i == 1 || i == 2) {
            setFlag(131072, i == 2);
            setFlag(262144, false);
        } else if (i == 3) {
            setFlag(131072, false);
            setFlag(262144, true);
        }
    }

    public void setCompactMode(boolean z) {
        setFlag(8192, z);
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setLightTheme(boolean z) {
        // Inverted: a light theme clears bit 134217728, so a new ReaderOptions built with flags 0
        // reports a light theme.
        setFlag(134217728, !z);
    }

    public void setLetterSpaced(boolean z) {
        setFlag(2048, z);
    }

    public void setVerticalText(boolean z) {
        setFlag(128, z);
    }

    public void setSmartQuotes(boolean z) {
        setFlag(524288, z);
    }

    public void setTextJustified(boolean z) {
        setFlag(1024, z);
    }

    public void setKerning(boolean z) {
        setFlag(512, z);
    }

    public void setHyphenated(boolean z) {
        setFlag(16, z);
    }

    public void setItalicText(boolean z) {
        setFlag(32, z);
    }

    public void setBoldText(boolean z) {
        setFlag(64, z);
    }

    public void setUnderlineText(boolean z) {
        setFlag(8, z);
    }

    public void setStrikeText(boolean z) {
        setFlag(2, z);
    }

    public boolean isPreferLocal() {
        return hasFlags(16777216);
    }

    public void setPreferLocal(boolean z) {
        setFlag(16777216, z);
    }

    public boolean isNoBlink() {
        return hasFlags(4194304);
    }

    public void setNoBlink(boolean z) {
        setFlag(4194304, z);
    }

    public void setDirty(boolean z) {
        this.dirty = z;
    }

    public void setShowNotes(boolean z) {
        setFlag(1048576, z);
    }

    public boolean isShowNotes() {
        return hasFlags(1048576);
    }

    public boolean isScriptsEnabled() {
        // Inverted like isLocalOnly, so scripts run while bit 31 is clear.
        return !hasFlags(Integer.MIN_VALUE);
    }

    public void setScriptsEnabled(boolean z) {
        // Enabling scripts clears bit 31, so whenever scripts are on the stored int is
        // non-negative.
        setFlag(Integer.MIN_VALUE, !z);
    }

    public void setAllowSelect(boolean z) {
        setFlag(2097152, z);
    }

    public ReaderOptions(int i) {
        super(i);
    }

    /**
     * Bit 262144 is checked first, so if setFlags has set both bits the result is 3; with neither
     * set it returns 1, never 0.
     */
    public int getDisplayMode() {
        if (hasFlags(262144)) {
            return 3;
        }
        return hasFlags(131072) ? 2 : 1;
    }

    public boolean isAllowSelect() {
        return hasFlags(2097152);
    }

    public boolean isUseSerif() {
        return hasFlags(256);
    }

    public void setUseSerif(boolean z) {
        setFlag(256, z);
    }

    public void setSyncable(boolean z) {
        setFlag(268435456, !z);
    }

    public void setRecentlyUsed(boolean z) {
        setFlag(16384, z);
    }

    public void setTapScrollEnabled(boolean z) {
        setFlag(1073741824, z);
    }

    /**
     * Same scheme as setDisplayMode on bits 33554432 and 67108864: mode 2 sets the first, mode 3
     * sets the second, 0 or 1 clear both, and other values change nothing.
     */
    public void setTouchMode(int i) {
        if (i == 0 || i == 1 || i == 2) {
            setFlag(33554432, i == 2);
            setFlag(67108864, false);
        } else if (i == 3) {
            setFlag(33554432, false);
            setFlag(67108864, true);
        }
    }

    public boolean isCompactMode() {
        return hasFlags(8192);
    }

    public boolean isLightTheme() {
        return !hasFlags(134217728);
    }

    public boolean isHighContrast() {
        return hasFlags(8388608);
    }

    public boolean isLetterSpaced() {
        return hasFlags(2048);
    }

    /**
     * Bit 67108864 is checked first; flags 0 give 1.
     */
    public int getTouchMode() {
        if (hasFlags(67108864)) {
            return 3;
        }
        return hasFlags(33554432) ? 2 : 1;
    }

    public boolean isVerticalText() {
        return hasFlags(128);
    }

    public boolean isPrimary() {
        return hasFlags(1);
    }

    public boolean isSmartQuotes() {
        return hasFlags(524288);
    }

    public boolean isTextJustified() {
        return hasFlags(1024);
    }

    public boolean isKerning() {
        return hasFlags(512);
    }

    public void setAutoSave(boolean z) {
        setFlag(536870912, z);
    }

    public void setWideMargins(boolean z) {
        setFlag(65536, z);
    }

    public void setShowLineNumbers(boolean z) {
        setFlag(4096, z);
    }

    public void setMultiColumn(boolean z) {
        setFlag(4, z);
    }

    public boolean isAnimatedTransition() {
        return hasFlags(32768);
    }

    public boolean isHyphenated() {
        return hasFlags(16);
    }

    public boolean isBoldText() {
        return hasFlags(64);
    }

    public boolean isUnderlineText() {
        return hasFlags(8);
    }

    public boolean isStrikeText() {
        return hasFlags(2);
    }

    public boolean isItalicText() {
        return hasFlags(32);
    }
}
