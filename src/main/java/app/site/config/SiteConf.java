/*
 * Keeps one site's overrides: a user agent choice where -1000 means none, an optional custom user
 * agent, a text size where 0 or less means none, and option bits held in two masks. A bit set in
 * enabledFlags marks that the site sets that option, and the same bit in flags carries its value.
 * getFlagOrDefault reads the value only while the enabled bit is set and otherwise returns the
 * caller's default. Single options use one bit, while each four-state mode spreads over two bits.
 * SiteConfs parses, merges, copies and serializes these objects through the getters and setters.
 */
package app.site.config;

import app.flags.BitFlags;
import app.util.ObjectUtils;
import app.util2.UserAgentUtils;

/**
 * Holds per-website settings such as the user agent choice, a custom user agent,
 * the text size and flag bits
 */
public class SiteConf {
    /**
     * Value bits; a bit here is read only while the same bit is set in enabledFlags.
     */
    public final BitFlags flags;
    /**
     * Marks which bits in flags hold an explicit value for this site.
     */
    public final BitFlags enabledFlags;
    public String customUserAgent;
    public int userAgentChoice;
    public int textSize;

    public SiteConf() {
        // Starts with no settings. -1000 is the no-choice marker that reset, isEmpty and
        // hasUserAgentConfig test for, and both masks start at 0.
        this(-1000, null, 0, 0);
    }

    public SiteConf(int uaChoice, String customUserAgent, int enabledFlags, int flags) {
        this.userAgentChoice = uaChoice;
        // Stored as given, without the normalizing that setCustomUserAgent applies.
        this.customUserAgent = customUserAgent;
        this.enabledFlags = new BitFlags(enabledFlags);
        this.flags = new BitFlags(flags);
    }

    /**
     * The isFlagN methods report only whether the bit has an explicit value, not what the value
     * is; the matching getter reads the value.
     */
    public boolean isFlag32() {
        return hasEnabledFlag(32);
    }

    public boolean getFlag2OrDefault(boolean defaultValue) {
        return getFlagOrDefault(2, defaultValue);
    }

    public boolean isFlag2() {
        return hasEnabledFlag(2);
    }

    public void resetFlag16() {
        resetFlags(16);
    }

    public void reset() {
        userAgentChoice = -1000;
        customUserAgent = null;
        textSize = 0;
        enabledFlags.setFlags(0);
        flags.setFlags(0);
    }

    public void resetFlag1024() {
        resetFlags(1024);
    }

    public void resetFlag8() {
        resetFlags(8);
    }

    /**
     * Clears both the enabled bit and the value bit, so later reads fall back to the caller's
     * default.
     */
    public final void resetFlags(int flag) {
        updateFlags(flag, false, false);
    }

    public void resetFlag131072() {
        resetFlags(131072);
    }

    public void resetFlag4() {
        resetFlags(4);
    }

    public void resetFlag32() {
        resetFlags(32);
    }

    public void resetFlag2() {
        resetFlags(2);
    }

    public void setFlag16(boolean enabled) {
        updateFlags(16, true, enabled);
    }

    /**
     * Four states over bits 8192 and 16384: 0 clears both, 1 sets 8192 explicitly false, 2 sets
     * 8192 true, and 3 sets 16384 true and clears 8192.
     */
    public void setMode8192(int mode) {
        switch (mode) {
            case 0:
                resetFlags(8192 + 16384);
                break;
            case 1:
                // The other bit is cleared in every state, so only one state is active at a time;
                // getMode8192 checks 16384 before 8192.
                updateFlags(16384, false, false);
                updateFlags(8192, true, false);
                break;
            case 2:
                updateFlags(16384, false, false);
                updateFlags(8192, true, true);
                break;
            case 3:
                updateFlags(16384, true, true);
                updateFlags(8192, false, false);
                break;
        }
    }

    /**
     * Same four-state layout as setMode8192, with 64 as the low bit and 128 as the high bit.
     */
    public void setMode64(int mode) {
        switch (mode) {
            case 0:
                resetFlags(64 + 128);
                break;
            case 1:
                updateFlags(128, false, false);
                updateFlags(64, true, false);
                break;
            case 2:
                updateFlags(128, false, false);
                updateFlags(64, true, true);
                break;
            case 3:
                updateFlags(128, true, true);
                updateFlags(64, false, false);
                break;
        }
    }

    public void setFlag1024Inverse(boolean enabled) {
        // Stores the opposite of the argument; getFlag1024Inverse negates it back.
        updateFlags(1024, true, !enabled);
    }

    public void setCustomUserAgent(String ua) {
        // Null and empty input both store null, so getUserAgentOrDefault and isEmpty treat them
        // alike.
        this.customUserAgent = ua != null && !ua.isEmpty() ? UserAgentUtils.normalize(ua) : null;
    }

    public void setFlag8(boolean enabled) {
        updateFlags(8, true, enabled);
    }

    public void setFlag1(boolean enabled) {
        updateFlags(1, true, enabled);
    }

    public void setEnabledFlags(int enabledFlags) {
        this.enabledFlags.setFlags(enabledFlags);
    }

    /**
     * enable sets the bit in enabledFlags and enabled sets it in flags; resetFlags passes false
     * for both.
     */
    public final void updateFlags(int flag, boolean enable, boolean enabled) {
        enabledFlags.setFlag(flag, enable);
        flags.setFlag(flag, enabled);
    }

    public void setFlags(int flags) {
        this.flags.setFlags(flags);
    }

    public void setFlag131072(boolean enabled) {
        updateFlags(131072, true, enabled);
    }

    public void setFlag4(boolean enabled) {
        updateFlags(4, true, enabled);
    }

    public void setFlag32(boolean enabled) {
        updateFlags(32, true, enabled);
    }

    public void setFlag2(boolean enabled) {
        updateFlags(2, true, enabled);
    }

    public int getMode8192() {
        // Decodes setMode8192. 16384 set and true gives 3; otherwise 8192 set and true gives 2.
        // Failing both, getFlagOrDefault(8192, true) is true only when 8192 is unset, which gives
        // 0, while 8192 set to false gives 1.
        return getFlagOrDefault(16384, false) ? 3 : getFlagOrDefault(8192, false) ? 2
                : getFlagOrDefault(8192, true) ? 0 : 1;
    }

    /**
     * Here the roles swap: 65536 carries states 1 and 2 and 32768 alone marks state 3, which
     * matches getMode32768.
     */
    public void setMode32768(int mode) {
        switch (mode) {
            case 0:
                resetFlags(32768 + 65536);
                break;
            case 1:
                updateFlags(32768, false, false);
                updateFlags(65536, true, false);
                break;
            case 2:
                updateFlags(32768, false, false);
                updateFlags(65536, true, true);
                break;
            case 3:
                updateFlags(32768, true, true);
                updateFlags(65536, false, false);
                break;
        }
    }

    public int getMode64() {
        return getFlagOrDefault(128, false) ? 3 : getFlagOrDefault(64, false) ? 2
                : getFlagOrDefault(64, true) ? 0 : 1;
    }

    /**
     * Same layout as setMode64, with 2048 as the low bit and 4096 as the high bit.
     */
    public void setMode2048(int mode) {
        switch (mode) {
            case 0:
                resetFlags(2048 + 4096);
                break;
            case 1:
                updateFlags(4096, false, false);
                updateFlags(2048, true, false);
                break;
            case 2:
                updateFlags(4096, false, false);
                updateFlags(2048, true, true);
                break;
            case 3:
                updateFlags(4096, true, true);
                updateFlags(2048, false, false);
                break;
        }
    }

    public String getUserAgentOrDefault(String defaultValue) {
        // An empty custom string also yields defaultValue.
        return customUserAgent != null && !customUserAgent.isEmpty() ? customUserAgent : defaultValue;
    }

    /**
     * Same layout as setMode64, with 256 as the low bit and 512 as the high bit.
     */
    public void setMode256(int mode) {
        switch (mode) {
            case 0:
                resetFlags(256 + 512);
                break;
            case 1:
                updateFlags(512, false, false);
                updateFlags(256, true, false);
                break;
            case 2:
                updateFlags(512, false, false);
                updateFlags(256, true, true);
                break;
            case 3:
                updateFlags(512, true, true);
                updateFlags(256, false, false);
                break;
        }
    }

    /**
     * Raw masks, which SiteConfs copies and writes to JSON unchanged.
     */
    public int getEnabledFlags() {
        return enabledFlags.getFlags();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getFlags() {
        return flags.getFlags();
    }

    public void setUserAgentChoice(int uaChoice) {
        this.userAgentChoice = uaChoice;
    }

    public int getMode32768() {
        return getFlagOrDefault(32768, false) ? 3 : getFlagOrDefault(65536, false) ? 2
                : getFlagOrDefault(65536, true) ? 0 : 1;
    }

    public int getMode2048() {
        return getFlagOrDefault(4096, false) ? 3 : getFlagOrDefault(2048, false) ? 2
                : getFlagOrDefault(2048, true) ? 0 : 1;
    }

    public int getMode256() {
        return getFlagOrDefault(512, false) ? 3 : getFlagOrDefault(256, false) ? 2
                : getFlagOrDefault(256, true) ? 0 : 1;
    }

    @Override
    public int hashCode() {
        // textSize is left out of the hash; equals still compares it, so equal objects keep equal
        // hashes.
        return ObjectUtils.hash(
                userAgentChoice,
                customUserAgent,
                enabledFlags,
                flags);
    }

    public int getTextSizeOrDefault(int defaultValue) {
        // Example: a textSize of 0 or of -5 both return defaultValue.
        return textSize > 0 ? textSize : defaultValue;
    }

    public int getUserAgentChoice() {
        return userAgentChoice;
    }

    public boolean hasUserAgentConfig() {
        // True when any user agent setting is present: a choice other than -1000, a non-empty
        // custom string, or an explicit value for bit 8, whatever that value is.
        return userAgentChoice != -1000 || (customUserAgent != null && !customUserAgent.isEmpty()) || isFlag8();
    }

    public boolean getFlag16(boolean defaultValue) {
        return getFlagOrDefault(16, defaultValue);
    }

    public boolean isFlag16() {
        return hasEnabledFlag(16);
    }

    public boolean getFlag1024Inverse(boolean defaultValue) {
        // With bit 1024 unset and defaultValue true, getFlagOrDefault returns false, and the
        // negation gives back true.
        return !getFlagOrDefault(1024, !defaultValue);
    }

    public boolean isFlag1024() {
        return hasEnabledFlag(1024);
    }

    public boolean getFlag8(boolean defaultValue) {
        return getFlagOrDefault(8, defaultValue);
    }

    public boolean isFlag8() {
        return hasEnabledFlag(8);
    }

    public boolean isEmpty() {
        // Shifting each mask right by one ignores bit 1, so a conf whose only setting is flag 1
        // still counts as empty; textSize must be exactly 0.
        return (customUserAgent == null || customUserAgent.isEmpty()) && userAgentChoice == -1000
                && enabledFlags.getFlags() >> 1 == 0 &&
                flags.getFlags() >> 1 == 0 && textSize == 0;
    }

    public boolean getFlag1() {
        // Flag 1 defaults to false, and SiteConfs.merge returns the other conf when this is false.
        return getFlagOrDefault(1, false);
    }

    public final boolean hasEnabledFlag(int flag32) {
        return enabledFlags.hasFlags(flag32);
    }

    @Override
    public String toString() {
        return "SiteConf{" +
                "userAgentChoice=" + userAgentChoice +
                ", customUserAgent='" + customUserAgent + '\'' +
                ", enabledFlags=" + Integer.toHexString(enabledFlags.getFlags()) +
                ", flags=" + Integer.toHexString(flags.getFlags()) +
                '}';
    }

    public final boolean getFlagOrDefault(int flag32, boolean defaultValue) {
        // Example: with enabledFlags 4 and flags 0, flag 4 reads false whatever the default, while
        // flag 2 returns defaultValue.
        return hasEnabledFlag(flag32) ? flags.hasFlags(flag32) : defaultValue;
    }

    public boolean getFlag131072(boolean defaultValue) {
        return getFlagOrDefault(131072, defaultValue);
    }

    public boolean isFlag131072() {
        return hasEnabledFlag(131072);
    }

    public boolean getFlag4(boolean defaultValue) {
        return getFlagOrDefault(4, defaultValue);
    }

    public boolean isFlag4() {
        return hasEnabledFlag(4);
    }

    public boolean getFlag32(boolean defaultValue) {
        return getFlagOrDefault(32, defaultValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a SiteConf and an EditableSiteConf with the same fields
        // are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        SiteConf that = (SiteConf) o;
        return userAgentChoice == that.userAgentChoice &&
                ObjectUtils.areEqual(customUserAgent, that.customUserAgent) &&
                enabledFlags.equals(that.enabledFlags) &&
                flags.equals(that.flags) &&
                textSize == that.textSize;
    }
}
