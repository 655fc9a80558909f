/*
 * Subclass of SiteConf in which each override only calls the base method, so it reads and writes
 * exactly like SiteConf. SiteConfs builds its merged, copied and parsed results as this type.
 * Because SiteConf.equals compares classes, such a result never equals a plain SiteConf that holds
 * the same fields.
 */
package app.site.config;

public class EditableSiteConf extends SiteConf {
    @Override
    public void resetFlag16() {
        super.resetFlag16();
    }

    @Override
    public void reset() {
        // Puts back the no-argument constructor state: choice -1000, no custom user agent, text
        // size 0 and both masks 0.
        super.reset();
    }

    @Override
    public void resetFlag1024() {
        super.resetFlag1024();
    }

    @Override
    public void resetFlag8() {
        super.resetFlag8();
    }

    @Override
    public void resetFlag131072() {
        super.resetFlag131072();
    }

    @Override
    public void resetFlag4() {
        super.resetFlag4();
    }

    @Override
    public void resetFlag32() {
        super.resetFlag32();
    }

    @Override
    public void resetFlag2() {
        super.resetFlag2();
    }

    @Override
    public void setFlag16(boolean enabled) {
        super.setFlag16(enabled);
    }

    /**
     * Mode values outside 0 to 3 match no case and change nothing; the same holds for the other
     * mode setters.
     */
    @Override
    public void setMode8192(int mode) {
        super.setMode8192(mode);
    }

    @Override
    public void setMode64(int mode) {
        super.setMode64(mode);
    }

    /**
     * Passing true stores bit 1024 with value 0, which getFlag1024Inverse reads back as true.
     */
    @Override
    public void setFlag1024Inverse(boolean enabled) {
        super.setFlag1024Inverse(enabled);
    }

    /**
     * Null or empty input clears the custom user agent; any other string is normalized before it
     * is stored.
     */
    @Override
    public void setCustomUserAgent(String ua) {
        super.setCustomUserAgent(ua);
    }

    @Override
    public void setFlag8(boolean enabled) {
        super.setFlag8(enabled);
    }

    @Override
    public void setFlag1(boolean enabled) {
        super.setFlag1(enabled);
    }

    @Override
    public void setEnabledFlags(int enabledFlags) {
        // Replaces the whole enabled mask and leaves the value bits in flags untouched.
        super.setEnabledFlags(enabledFlags);
    }

    @Override
    public void setFlags(int flags) {
        super.setFlags(flags);
    }

    @Override
    public void setFlag131072(boolean enabled) {
        super.setFlag131072(enabled);
    }

    @Override
    public void setFlag4(boolean enabled) {
        super.setFlag4(enabled);
    }

    @Override
    public void setFlag32(boolean enabled) {
        super.setFlag32(enabled);
    }

    @Override
    public void setFlag2(boolean enabled) {
        super.setFlag2(enabled);
    }

    @Override
    public void setMode32768(int mode) {
        super.setMode32768(mode);
    }

    @Override
    public void setMode2048(int mode) {
        super.setMode2048(mode);
    }

    @Override
    public void setMode256(int mode) {
        super.setMode256(mode);
    }

    /**
     * Values of 0 or less read back as unset through getTextSizeOrDefault.
     */
    @Override
    public void setTextSize(int textSize) {
        super.setTextSize(textSize);
    }

    @Override
    public void setUserAgentChoice(int uaChoice) {
        super.setUserAgentChoice(uaChoice);
    }
}
