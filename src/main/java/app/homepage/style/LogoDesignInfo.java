package app.homepage.style;

/**
 * Homepage logo, packed in one int: corner percent (bits 0-6), width (7-13), height (14-20),
 * title font size (21-26), bold (27) and italic (28). Width and height 0 mean the default size.
 */
public class LogoDesignInfo {
    public int value;

    public LogoDesignInfo(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Corner radius as a percentage of half the longer side.
     */
    public int getOpacity() {
        return this.value & 127;
    }

    public void setOpacity(int opacity) {
        // Seven bits, 0-127; every setter keeps the other fields.
        this.value = (this.value & ~127) | (opacity & 127);
    }

    /**
     * Logo width in px.
     */
    public int getIconSize() {
        return (this.value >>> 7) & 127;
    }

    public void setIconSize(int iconSize) {
        // Bits 7-13; 0 means the default size, as the class comment says.
        this.value = (this.value & ~(127 << 7)) | ((iconSize & 127) << 7);
    }

    /**
     * Logo height in px.
     */
    public int getFontSize() {
        return (this.value >>> 14) & 127;
    }

    public void setFontSize(int fontSize) {
        this.value = (this.value & ~(127 << 14)) | ((fontSize & 127) << 14);
    }

    /**
     * Font size of a text logo in px (10 to 63).
     */
    public int getTitleSize() {
        // Returns whatever six bits hold, 0-63; keeping it at 10 or more is up to the setter's
        // caller.
        return (this.value >>> 21) & 63;
    }

    public void setTitleSize(int titleSize) {
        // 64 wraps to 0 and 70 to 6; the width, height and style bits are kept.
        this.value = (this.value & ~(63 << 21)) | ((titleSize & 63) << 21);
    }

    public boolean isBold() {
        return (this.value & (1 << 27)) != 0;
    }

    public void setBold(boolean bold) {
        this.value = bold ? this.value | (1 << 27) : this.value & ~(1 << 27);
    }

    public boolean isItalic() {
        return (this.value & (1 << 28)) != 0;
    }

    public void setItalic(boolean italic) {
        this.value = italic ? this.value | (1 << 28) : this.value & ~(1 << 28);
    }

    @Override
    public String toString() {
        return "LogoDesignInfo{" + Integer.toHexString(this.value) + "}";
    }
}
