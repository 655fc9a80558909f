package app.filter.rule.core;

import android.webkit.WebResourceRequest;

import java.util.List;

import app.filter.model.Subscription;
import app.filter.rule.NetworkRule;

/**
 * The ad blocker behind FilterEngine: custom filters, subscriptions and the rule stores built from
 * them.
 */
public interface FilterCore {
    /**
     * Appends one line unless it is already present, and applies it at once.
     */
    void addCustomFilter(String filter);

    /**
     * Removes every copy of the line and its rule.
     */
    void removeCustomFilter(String filter);

    String getCustomFilters();

    /** True when the text differs from the stored one and was written. */
    boolean setCustomFilters(String filters);

    /** Path of the custom filter file. */
    String getCustomFilterPath();

    List<Subscription> getSubscriptions();

    /** Replaces the subscriptions (backup restore); true when they changed. */
    boolean restoreSubscriptions(List<Subscription> subscriptions);

    /** Stores the subscriptions; true when they changed. */
    boolean updateSubscriptions(List<Subscription> subscriptions);

    /** Whether the subscriptions' rules are used. */
    boolean isEnabled();

    /** True when the value changed. */
    boolean setEnabled(boolean enabled);

    /**
     * Rebuilds the stores from the custom filters and, while enabled, the subscriptions.
     */
    void loadAllFilters();

    /**
     * Hiding CSS for the address's host; null when the address has no host.
     */
    String getStyleRules(String url);

    String getElementHidingRules(String url);

    NetworkRule findRequestMatch(WebResourceRequest request, String documentUrl);

    NetworkRule findMatch(String url, int objectTypes, String documentUrl);

    /**
     * The request type is guessed from the address.
     */
    NetworkRule findUrlMatch(String url, String documentUrl);
}
