/*
 * Holds the ad blocker's working state: the custom filter text cached from its file, the
 * subscription list with a serialized snapshot used to detect changes, and two rule stores that
 * lookups read. Adding or removing a custom filter rewrites the file and patches the live stores
 * at once. loadAllFilters rebuilds both stores from the custom lines and, when enabled, from each
 * enabled subscription's downloaded file, then swaps them in. Methods that change state
 * synchronize on the engine, while lookups only read the volatile store fields, so matching goes
 * on during a reload.
 */
package app.filter.rule.core;

import android.webkit.WebResourceRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.filter.model.Subscription;
import app.filter.rule.ElementRule;
import app.filter.rule.NetworkRule;
import app.filter.rule.core.asset.AssetFilterSource;
import app.filter.rule.core.context.ContextFilterSource;
import app.filter.rule.core.file.FileFilterSource;
import app.filter.store.ElementHidingStore;
import app.filter.store.ElementHidingStoreImpl;
import app.filter.store.NetworkRuleStore;
import app.filter.store.NetworkRuleStoreImpl;
import app.filter.util.UrlUtils;
import app.flags.ReaderSettings;
import app.util2.FileUtils2;

/**
 * Keeps the custom filters (a text file), the subscriptions (the list file, each list in its own
 * file) and the rule stores built from them. loadAllFilters builds new stores and swaps them in,
 * so lookups go on while it runs.
 */
public class CoreFilterEngine implements FilterCore {
    public final ContextFilterSource contextSource;
    public final FileFilterSource customSource;
    public final AssetFilterSource subscriptionSource;
    public final int webViewVersion;
    public final ReaderSettings settings;
    public volatile boolean enabled;
    /**
     * Replaced as a whole by loadAllFilters; volatile so lookup threads see the new store without
     * taking the lock.
     */
    public volatile NetworkRuleStore networkRules;
    public volatile ElementHidingStore hidingRules;
    /**
     * Cached text of the custom filter file; null means it is read from the file again on next
     * use.
     */
    public String customFilters;
    public List<Subscription> subscriptions;
    /**
     * Serialized subscriptions as last loaded or saved; updateSubscriptions compares against it to
     * skip writing an unchanged list.
     */
    public String savedSubscriptions;

    /**
     * @param enabled whether the subscriptions' rules are used
     * @param webViewVersion major WebView version; element rules it cannot run are left out
     * @param settings where each load stores the number of rules loaded and its time
     */
    public CoreFilterEngine(ContextFilterSource contextSource, FileFilterSource customSource,
                            AssetFilterSource subscriptionSource, boolean enabled, int webViewVersion,
                            ReaderSettings settings) {
        this.contextSource = contextSource;
        this.customSource = customSource;
        this.subscriptionSource = subscriptionSource;
        this.enabled = enabled;
        this.webViewVersion = webViewVersion;
        this.settings = settings;
        // Empty stores until the first loadAllFilters, so lookups made before it still have stores
        // to read.
        this.networkRules = new NetworkRuleStoreImpl();
        this.hidingRules = new ElementHidingStoreImpl(webViewVersion);
    }

    @Override
    public synchronized void addCustomFilter(String filter) {
        List<String> lines = customLines();
        // Exact duplicate lines are ignored, so adding the same filter twice keeps one copy.
        if (lines.contains(filter)) {
            return;
        }
        lines.add(filter);
        writeCustomLines(lines);
        // The live stores get the rule at once, so no reload is needed; writeCustomLines returns
        // nothing, so this runs whether or not the file write succeeded.
        addRule(filter, networkRules, hidingRules);
    }

    @Override
    public synchronized void removeCustomFilter(String filter) {
        List<String> lines = customLines();
        // Returns when the line is absent; the first remove drops one copy and the loop below
        // drops any others.
        if (!lines.remove(filter)) {
            return;
        }
        while (lines.remove(filter)) {
            // every copy goes
        }
        writeCustomLines(lines);
        // The line is parsed again to a new rule; for a NetworkRule the store has to find the
        // stored one by equality, which compares pattern, domains and options.
        Object rule = UrlUtils.parseFilter(filter);
        if (rule instanceof NetworkRule) {
            networkRules.removeRule((NetworkRule) rule);
        } else if (rule instanceof ElementRule) {
            hidingRules.removeRule((ElementRule) rule);
        }
    }

    @Override
    public synchronized String getCustomFilters() {
        // Read lazily; FileFilterSource gives "" for a missing file, so the cache is never null
        // after this.
        if (customFilters == null) {
            customFilters = customSource.read();
        }
        return customFilters;
    }

    @Override
    public synchronized boolean setCustomFilters(String filters) {
        // False for null, for unchanged text, or for a failed write. The live stores are not
        // touched; the new rules take effect on the next loadAllFilters.
        if (filters == null || filters.equals(getCustomFilters()) || !customSource.write(filters)) {
            return false;
        }
        customFilters = filters;
        return true;
    }

    @Override
    public String getCustomFilterPath() {
        return customSource.getPath();
    }

    @Override
    public synchronized List<Subscription> getSubscriptions() {
        if (subscriptions == null) {
            // The first call loads the list file, or the locale's suggested lists, and records the
            // snapshot used for change detection.
            subscriptions = subscriptionSource.load(contextSource.getLocale());
            savedSubscriptions = serialize(subscriptions);
        }
        return subscriptions;
    }

    @Override
    public boolean restoreSubscriptions(List<Subscription> subscriptions) {
        return updateSubscriptions(subscriptions);
    }

    @Override
    public synchronized boolean updateSubscriptions(List<Subscription> list) {
        // Makes sure savedSubscriptions is set before it is compared.
        getSubscriptions();
        String state = serialize(list);
        // The same serialization, with the same order and fields, counts as no change, and nothing
        // is written.
        if (state.equals(savedSubscriptions) || !subscriptionSource.save(list)) {
            return false;
        }
        // A copy, so later changes to the caller's list do not alter the stored one.
        subscriptions = new ArrayList<>(list);
        savedSubscriptions = state;
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        // Only the flag changes; subscription rules are added or dropped on the next
        // loadAllFilters.
        if (this.enabled == enabled) {
            return false;
        }
        this.enabled = enabled;
        return true;
    }

    @Override
    public void loadAllFilters() {
        NetworkRuleStore network = new NetworkRuleStoreImpl();
        ElementHidingStore hiding = new ElementHidingStoreImpl(webViewVersion);
        // The new stores are thawed before rules are added and frozen before they are published.
        network.thaw();
        hiding.thaw();
        List<String> lines;
        List<Subscription> lists;
        int count = 0;
        // The lock is held only while the inputs are read; parsing the files runs unlocked, so
        // edits and lookups are not held up.
        synchronized (this) {
            // The custom filters file may have been written by its editor, so it is read again.
            customFilters = null;
            lines = customLines();
            // A copy, so an updateSubscriptions during the load does not change the list being
            // iterated.
            lists = new ArrayList<>(getSubscriptions());
        }
        for (String line : lines) {
            // Only lines that parse as rules are counted; comments and unsupported lines add
            // nothing.
            count += addRule(line, network, hiding) ? 1 : 0;
        }
        if (enabled) {
            for (Subscription subscription : lists) {
                // Skips disabled lists, lists with no local file yet, and files that cannot be
                // read (readLines returning null).
                if (!subscription.isEnabled() || subscription.getFilePath() == null) {
                    continue;
                }
                List<String> rules = FileUtils2.readLines(new File(subscription.getFilePath()));
                if (rules == null) {
                    continue;
                }
                for (String line : rules) {
                    count += addRule(line, network, hiding) ? 1 : 0;
                }
            }
        }
        network.freeze();
        hiding.freeze();
        settings.setFilterRuleCount(count);
        settings.setFilterLoadTime(System.currentTimeMillis());
        // Both stores are swapped together under the lock.
        synchronized (this) {
            networkRules = network;
            hidingRules = hiding;
        }
    }

    @Override
    public String getStyleRules(String url) {
        String host = UrlUtils.getHost(url);
        // Null for addresses without "://", since getHost finds no host there.
        return host == null ? null : hidingRules.getHidingCss(host);
    }

    @Override
    public String getElementHidingRules(String url) {
        return getStyleRules(url);
    }

    @Override
    public NetworkRule findRequestMatch(WebResourceRequest request, String documentUrl) {
        String url = request.getUrl().toString();
        // A main-frame load counts only as a document. Other requests get a type guessed from the
        // extension plus TYPE_RESOURCE; for example ".../a.js" gives TYPE_SCRIPT | TYPE_RESOURCE =
        // 0x1001.
        int types = request.isForMainFrame() ? NetworkRule.TYPE_DOCUMENT
                : UrlUtils.getObjectType(url, null) | NetworkRule.TYPE_RESOURCE;
        return findMatch(url, types, documentUrl);
    }

    @Override
    public NetworkRule findMatch(String url, int objectTypes, String documentUrl) {
        if (url == null) {
            return null;
        }
        // Rules are stored in lower case, so the address is lowered with the root locale to match
        // them.
        return networkRules.matchRule(url.toLowerCase(Locale.ROOT), objectTypes, documentUrl);
    }

    @Override
    public NetworkRule findUrlMatch(String url, String documentUrl) {
        // Passing documentUrl lets getObjectType return TYPE_DOCUMENT when the address is the page
        // itself.
        return findMatch(url, UrlUtils.getObjectType(url, documentUrl) | NetworkRule.TYPE_RESOURCE, documentUrl);
    }

    /** True when the line is a rule. */
    public static boolean addRule(String line, NetworkRuleStore network, ElementHidingStore hiding) {
        Object rule = UrlUtils.parseFilter(line);
        if (rule instanceof NetworkRule) {
            network.addRule((NetworkRule) rule);
        } else if (rule instanceof ElementRule) {
            hiding.addRule((ElementRule) rule);
        }
        return rule != null;
    }

    public final List<String> customLines() {
        String text = getCustomFilters();
        List<String> lines = new ArrayList<>();
        // Empty text gives an empty list rather than one blank line; split drops trailing empty
        // strings, so a final newline adds no entry.
        if (!text.isEmpty()) {
            // Copied into an ArrayList because the callers add and remove entries.
            lines.addAll(Arrays.asList(text.split("\n")));
        }
        return lines;
    }

    public final void writeCustomLines(List<String> lines) {
        String text = String.join("\n", lines);
        if (customSource.write(text)) {
            // The cache is replaced only when the write succeeds, so it never holds text the file
            // lacks.
            customFilters = text;
        }
    }

    /**
     * One line per subscription, in list order, so a reordered list also counts as a change.
     */
    public static String serialize(List<Subscription> list) {
        StringBuilder sb = new StringBuilder();
        for (Subscription s : list) {
            sb.append(s.serialize()).append('\n');
        }
        return sb.toString();
    }
}
