package app.sitesettings.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-site on/off rules: hosts set to off (primary list) and hosts set to on (secondary list).
 */
public class HostRules {
    public final List<String> primaryHosts;
    public final List<String> secondaryHosts;

    public HostRules(List<String> disabledHosts, List<String> enabledHosts) {
        // The given lists are kept, not copied, so changes here show in the caller's lists.
        primaryHosts = disabledHosts != null ? disabledHosts : new ArrayList<>();
        secondaryHosts = enabledHosts != null ? enabledHosts : new ArrayList<>();
    }

    /**
     * Hosts whose rule is off.
     */
    public List<String> getPrimaryHosts() {
        return primaryHosts;
    }

    /**
     * Hosts whose rule is on.
     */
    public List<String> getSecondaryHosts() {
        return secondaryHosts;
    }

    /**
     * The host's rule, or defaultValue when it has none.
     */
    public boolean allowedFor(String host, boolean defaultValue) {
        // The on list is checked first, so a host in both lists counts as on.
        if (secondaryHosts.contains(host)) {
            return true;
        }
        if (primaryHosts.contains(host)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Puts the host in the list of the value; false when it was there already.
     */
    public boolean canSetRule(String host, boolean enabled) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        // Moving a host takes it out of the other list, so through this method each host sits in
        // at most one list.
        List<String> target = enabled ? secondaryHosts : primaryHosts;
        if (target.contains(host)) {
            return false;
        }
        (enabled ? primaryHosts : secondaryHosts).remove(host);
        target.add(host);
        return true;
    }

    /**
     * Drops the host's rule; false when it had none.
     */
    public boolean remove(String host) {
        // Both removals run before the results are combined; joining the calls in one || would
        // skip the second list.
        boolean removed = primaryHosts.remove(host);
        return secondaryHosts.remove(host) || removed;
    }
}
