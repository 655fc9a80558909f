/*
 * Each getter shifts the packed int right without sign and masks its field, and each setter clears
 * that field and ORs in the masked input, so changing one field never disturbs the others.
 */
package app.homepage.style;

/**
 * Homepage search bar, packed in one int: opacity percent (bits 0-6), corner percent (7-13),
 * border opacity percent (14-20), border width in px (21-23) and the underline style flag (24).
 */
public class ColorScheme {
    public int value;

    public ColorScheme(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getTransparency() {
        return this.value & 127;
    }

    public void setTransparency(int transparency) {
        // Seven-bit fields wrap on overflow: 100 fits, while 130 is stored as 2.
        this.value = (this.value & ~127) | (transparency & 127);
    }

    public int getSaturation() {
        return (this.value >>> 7) & 127;
    }

    public void setSaturation(int saturation) {
        this.value = (this.value & ~(127 << 7)) | ((saturation & 127) << 7);
    }

    public int getBrightness() {
        return (this.value >>> 14) & 127;
    }

    public void setBrightness(int brightness) {
        this.value = (this.value & ~(127 << 14)) | ((brightness & 127) << 14);
    }

    public int getBoxShadow() {
        return (this.value >>> 21) & 7;
    }

    public void setBoxShadow(int boxShadow) {
        // This field has three bits, 0 to 7; setBoxShadow(9) keeps only 1.
        this.value = (this.value & ~(7 << 21)) | ((boxShadow & 7) << 21);
    }

    public boolean getCaptionPlacement() {
        // True whenever bit 24 is set, whatever the lower fields hold.
        return (this.value & (1 << 24)) != 0;
    }

    public void setCaptionPlacement(boolean captionPlacement) {
        // Setting or clearing bit 24 leaves bits 0-23 as they were.
        this.value = captionPlacement ? this.value | (1 << 24) : this.value & ~(1 << 24);
    }

    @Override
    public String toString() {
        return "ColorScheme{" + Integer.toHexString(this.value) + "}";
    }
}
