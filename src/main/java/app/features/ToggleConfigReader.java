/*
 * Serves config keys from fetched FeatureToggle objects, so RemoteConfig.loadConfig can read
 * remote values by key name. A key matches the first toggle with that name, ignoring case. Only an
 * enabled toggle supplies a value: its payload if non-empty, otherwise its variant name, otherwise
 * the caller's default.
 */
package app.features;

import java.util.List;
import timber.log.Timber;

public class ToggleConfigReader implements ConfigReader {
    public final List<FeatureToggle> toggles;
    public ToggleConfigReader(List<FeatureToggle> toggles) {
        this.toggles = toggles;
    }
    @Override
    public int getInt( String key, int defValue) {
        // The number comes from the toggle's payload or variant text. Integer.decode reads "12",
        // "0x0C" and "014" all as 12; a bad number is logged and the default is returned.
        String v = getString(key, null);
        if (v == null || v.isEmpty()) return defValue;
        try {
            return Integer.decode(v);
        } catch (NumberFormatException e) {
            Timber.w(e);
        }
        return defValue;
    }

    @Override
    public String getString(String name, String defValue) {
        FeatureToggle toggle;
        if (name!=null
                &&this.toggles!=null && !this.toggles.isEmpty()
                && (toggle=this.findToggle(name))!=null
                &&toggle.isEnabled()) {
            if (toggle.getPayload()!=null && !toggle.getPayload().isEmpty()) {
                return toggle.getPayload();
            }
            if (toggle.getVariant()!=null && !toggle.getVariant().isEmpty()) {
                return toggle.getVariant();
            }
        }
        return defValue;
    }

    /**
     * Linear scan that returns the first case-insensitive name match, or -1; a toggle with a null
     * name never matches.
     */
    public final int indexOfToggle(String name) {
        if (name == null || name.isEmpty()
                || this.toggles == null || this.toggles.isEmpty()) {
            return -1;
        }
        int count = toggles.size();
        for (int i = 0; i < count; i++) {
            FeatureToggle toggle = toggles.get(i);
            if (name.equalsIgnoreCase(toggle.getName())) {
                return i;
            }
        }
        return -1;
    }
    public final FeatureToggle findToggle(String name) {
        int index = indexOfToggle(name);
        if (index >= 0 && this.toggles!=null) {
            return toggles.get(index);
        }
        return null;
    }
}
