/*
 * Wraps one packed int and reads or writes each field with masks, so every setter changes only its
 * own bits and leaves the rest of value as it was, while the constructor and setValue replace the
 * whole int at once.
 */
package app.homepage.style;

/**
 * Homepage background, packed in one int: overlay opacity percent (bits 0-6), whether the light or
 * dark choice was made by hand (7) and that choice (8).
 */
public class BackgroundDesignInfo {
    public int value;

    public BackgroundDesignInfo(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getOverlayOpacity() {
        return this.value & 127;
    }

    public void setOverlayOpacity(int overlayOpacity) {
        // The input is masked to seven bits without a range check, so 150 is stored as 22 and a
        // percent above 127 wraps rather than clamps.
        this.value = (this.value & ~127) | (overlayOpacity & 127);
    }

    public boolean hasLightOverride() {
        return (this.value & (1 << 7)) != 0;
    }

    public void setLightOverride(boolean lightOverride) {
        this.value = lightOverride ? this.value | (1 << 7) : this.value & ~(1 << 7);
    }

    public boolean isLightBackground() {
        return (this.value & (1 << 8)) != 0;
    }

    public void setLightBackground(boolean lightBackground) {
        this.value = lightBackground ? this.value | (1 << 8) : this.value & ~(1 << 8);
    }

    @Override
    public String toString() {
        return "BackgroundDesignInfo{" + Integer.toHexString(this.value) + "}";
    }
}
