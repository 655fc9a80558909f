package app.sitesettings.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-site choices (modes 1 to 3) by host, in the order the hosts were added.
 */
public class ChoiceSet {
    public final Map<String, Integer> modes = new LinkedHashMap<>();

    public void addSites(List<String> hosts, int mode) {
        if (hosts == null) {
            return;
        }
        for (String host : hosts) {
            // Re-adding a host replaces its mode but keeps its first position in the order.
            modes.put(host, mode);
        }
    }

    /**
     * Hosts with the mode; never null.
     */
    public List<String> getSitesByMode(int mode) {
        List<String> hosts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : modes.entrySet()) {
            // The stored Integer is unboxed for the comparison, so equal modes match at any value.
            if (entry.getValue() == mode) {
                hosts.add(entry.getKey());
            }
        }
        return hosts;
    }

    /**
     * The host's mode, or defaultMode when it has none.
     */
    public int modeOf(String host, int defaultMode) {
        Integer mode = modes.get(host);
        return mode != null ? mode : defaultMode;
    }

    /**
     * Sets the host's mode; false when it already had it.
     */
    public boolean accepts(String host, int mode) {
        // Null and empty hosts are refused without storing anything.
        if (host == null || host.isEmpty()) {
            return false;
        }
        Integer old = modes.put(host, mode);
        // True for a new host or a changed mode.
        return old == null || old != mode;
    }

    /**
     * Drops the host's mode; false when it had none.
     */
    public boolean remove(String host) {
        return modes.remove(host) != null;
    }
}
