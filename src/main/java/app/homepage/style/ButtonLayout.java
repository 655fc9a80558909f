/*
 * Reads and writes the packed int one field at a time: each getter shifts right without sign and
 * masks, and each setter clears its field and ORs in the masked input, so the other fields stay
 * untouched.
 */
package app.homepage.style;

/**
 * Homepage favorite buttons, packed in one int: width (bits 0-6), height (7-13), corner percent
 * (14-20), label flag (21), hidden-icon flag (22), spacing (23-27) and columns (28-31). A width or
 * height of 0 means "take the other side".
 */
public class ButtonLayout {
    public int value;

    public ButtonLayout(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getWidth() {
        return this.value & 127;
    }

    public void setWidth(int width) {
        // Values past 127 wrap instead of clamping: setWidth(130) stores 2, and setWidth(128)
        // stores 0, the value that means take the other side.
        this.value = (this.value & ~127) | (width & 127);
    }

    public int getHeight() {
        return (this.value >>> 7) & 127;
    }

    public void setHeight(int height) {
        this.value = (this.value & ~(127 << 7)) | ((height & 127) << 7);
    }

    /**
     * Corner radius as a percentage of half the shorter side.
     */
    public int getPercent() {
        return (this.value >>> 14) & 127;
    }

    public void setPercent(int percent) {
        this.value = (this.value & ~(127 << 14)) | ((percent & 127) << 14);
    }

    public boolean isLabelVisible() {
        return (this.value & (1 << 21)) != 0;
    }

    public void setLabelVisible(boolean labelVisible) {
        this.value = labelVisible ? this.value | (1 << 21) : this.value & ~(1 << 21);
    }

    public boolean isHidden() {
        return (this.value & (1 << 22)) != 0;
    }

    public void setHidden(boolean hidden) {
        this.value = hidden ? this.value | (1 << 22) : this.value & ~(1 << 22);
    }

    public int getSpacing() {
        return (this.value >>> 23) & 31;
    }

    public void setSpacing(int spacing) {
        // Spacing has five bits, so only 0 to 31 survive.
        this.value = (this.value & ~(31 << 23)) | ((spacing & 31) << 23);
    }

    public int getColumns() {
        // Columns occupy bits 28-31, so 8 or more sets the sign bit and value turns negative; the
        // unsigned shift keeps the read right, so a stored 8 reads back as 8, not a negative
        // number.
        return (this.value >>> 28) & 15;
    }

    public void setColumns(int columns) {
        this.value = (this.value & ~(15 << 28)) | ((columns & 15) << 28);
    }

    @Override
    public String toString() {
        return "ButtonLayout{" + Integer.toHexString(this.value) + "}";
    }
}
