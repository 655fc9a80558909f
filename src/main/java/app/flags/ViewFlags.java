/*
 * Names bits of a BitFlags as view options, with DEFAULT_FLAGS computed once when the class loads.
 * Bits 2048, 4096, 32768, 65536, 131072 and 262144 are stored inverted, so their setters set the
 * bit to turn the option off. The getters for these bits report enabled while the bit is clear.
 */
package app.flags;

import app.util2.AppChannels;
import app.util2.KeyboardUtils;

public class ViewFlags extends BitFlags {
    /**
     * Final and assigned only in the static block, so it depends on the channel checks made at
     * class load.
     */
    public static final int DEFAULT_FLAGS;

    static {
        // 0xe2 is 226, bits 2, 32, 64 and 128, so the default is focusable, hidden, locked and
        // underline, with visible bit 1 clear.
        int baseFlags = 0xe2;
        if (AppChannels.isCompactChannel() || AppChannels.isCompactKeyboard()) {
            // Adds compact bit 1024 when either check passes, giving 1250 when this is the only
            // extra bit.
            baseFlags |= 1024;
        }
        if (AppChannels.isUnclippedChannel() || AppChannels.isClipDisabledChannel()) {
            // Setting bit 32768 turns clipping off, since isClipEnabled is inverted; with both
            // extra bits the default is 34018.
            baseFlags |= 32768;
        }
        DEFAULT_FLAGS = baseFlags;
    }

    public ViewFlags(int flags) {
        super(flags);
    }

    public boolean isFocusable() {
        return hasFlags(2);
    }

    public boolean isHidden() {
        return hasFlags(32);
    }

    public boolean isLocked() {
        return hasFlags(64);
    }

    public boolean isSticky() {
        return hasFlags(4);
    }

    public boolean isCompact() {
        return hasFlags(1024);
    }

    public boolean isShadowEnabled() {
        // True for flags 0; setShadowEnabled(false) sets bit 2048.
        return !hasFlags(2048);
    }

    public boolean isClipEnabled() {
        return !hasFlags(32768);
    }

    public boolean isWrapEnabled() {
        return !hasFlags(131072);
    }

    public boolean isPagingEnabled() {
        return !hasFlags(262144);
    }

    public boolean isPressed() {
        return hasFlags(16384);
    }

    public boolean isFocused() {
        return hasFlags(8192);
    }

    public boolean isChecked() {
        return hasFlags(16);
    }

    public boolean isStrikeThrough() {
        return hasFlags(8);
    }

    public boolean isUnderline() {
        return hasFlags(128);
    }

    public boolean isItalic() {
        return hasFlags(256);
    }

    public boolean isBold() {
        return hasFlags(512);
    }

    public boolean isVisible() {
        // Bit 1 is clear in the base default, so flags built from DEFAULT_FLAGS report not visible
        // until setVisible(true).
        return hasFlags(1);
    }

    public void setFocusable(boolean focusable) {
        setFlag(2, focusable);
    }

    public void setHidden(boolean hidden) {
        setFlag(32, hidden);
    }

    public void setLocked(boolean locked) {
        setFlag(64, locked);
    }

    public void setSticky(boolean sticky) {
        setFlag(4, sticky);
    }

    public void setCompact(boolean compact) {
        setFlag(1024, compact);
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        setFlag(2048, !shadowEnabled);
    }

    public void setBorderEnabled(boolean borderEnabled) {
        // Inverted like shadow: disabling the border sets bit 4096.
        setFlag(4096, !borderEnabled);
    }

    public void setClipEnabled(boolean clipEnabled) {
        setFlag(32768, !clipEnabled);
    }

    public void setWrapEnabled(boolean wrapEnabled) {
        setFlag(131072, !wrapEnabled);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        setFlag(262144, !pagingEnabled);
    }

    public void setPressed(boolean pressed) {
        setFlag(16384, pressed);
    }

    public void setFocused(boolean focused) {
        setFlag(8192, focused);
    }

    public void setChecked(boolean checked) {
        setFlag(16, checked);
    }

    public void setStrikeThrough(boolean strikeThrough) {
        setFlag(8, strikeThrough);
    }

    public void setUnderline(boolean underline) {
        setFlag(128, underline);
    }

    public void setItalic(boolean italic) {
        setFlag(256, italic);
    }

    public void setBold(boolean bold) {
        setFlag(512, bold);
    }

    public void setVisible(boolean visible) {
        setFlag(1, visible);
    }

    public boolean isPasswordsEnabled() {
        // Stored inverted like shadow, so saving passwords is on while bit 65536 is clear.
        return !hasFlags(65536);
    }

    public void setPasswordsEnabled(boolean passwordsEnabled) {
        setFlag(65536, !passwordsEnabled);
    }
}
