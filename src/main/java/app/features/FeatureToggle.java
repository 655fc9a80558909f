/*
 * Mutable record of one remote toggle: a name, an on/off state, an optional variant name and an
 * optional payload string. FeatureToggleParser fills it in, and ToggleConfigReader reads it back.
 */
package app.features;

/**
 * 功能开关
 */
public class FeatureToggle {
    /**
     * ToggleConfigReader matches this name case-insensitively.
     */
    public String name;
    public boolean enabled;
    public String variant;
    public String payload;

    /**
     * Starts disabled with no variant or payload; the parser sets the rest afterwards.
     */
    public FeatureToggle(String name) {
        this(name, false);
    }

    public FeatureToggle(String name, boolean enabled) {
        this(name, enabled, null, null);
    }

    public FeatureToggle(String name, boolean enabled, String variant, String payload) {
        this.name = name;
        this.enabled = enabled;
        this.variant = variant;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public String getPayload() {
        return payload;
    }

    public String getVariant() {
        return variant;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    @Override
    public String toString() {
        return "FeatureToggle{name='" + name + "', enabled=" + enabled + ", variant='" + variant + "', payload='" + payload + "'}";
    }
}
