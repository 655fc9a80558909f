/*
 * Holds per-host allowed/disallowed rules and the reader options for a host-rules screen.
 * loadRules publishes the current options. It then takes each stored host that has flag1 set and
 * passes the isFlag4 check, and files it as allowed or disallowed by getFlag4(false). setRule and
 * resetRule update both the HostRules object and the repository, then republish it. isAllowed
 * falls back to the global value when no rules are loaded.
 */
package app.sitesettings;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import app.flags.OptionFlags;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.sitesettings.rules.HostRules;
import app.sitesettings.rules.HostUtils;

import mark.via.common.rx.AutoDisposeViewModel;

public class HostRuleViewModel extends AutoDisposeViewModel {

    public final MutableLiveData<ReaderOptions> settingsData = new MutableLiveData<>();
    public final MutableLiveData<HostRules> rulesData = new MutableLiveData<>(null);
    public final SiteRepository store;
    public final ReaderSettings settings;
    /**
     * Null until loadRules runs; setRule and resetRule do nothing while it is null.
     */
    public HostRules rules = null;

    public HostRuleViewModel(SiteRepository store, ReaderSettings settings) {
        super();
        this.store = store;
        this.settings = settings;
    }

    public void setRule(String host, boolean allowed) {
        // The host is normalized so the HostRules lookup and the stored record share one key. The
        // store is written only when rules are loaded and HostRules accepts the change.
        host = HostUtils.normalizeHost(host);
        if (this.rules != null && this.rules.canSetRule(host, allowed)) {
            EditableSiteConf conf = store.getEditable(host);
            conf.setFlag1(true);
            conf.setFlag4(allowed);
            store.saveSite(host, conf);
            rulesData.setValue(rules);
        }
    }

    public HostRules getHostRules() {
        return rules;
    }

    public LiveData<HostRules> getRulesLiveData() {
        return rulesData;
    }

    public ReaderOptions getSettings() {
        return settingsData.getValue();
    }

    public LiveData<ReaderOptions> getSettingsLiveData() {
        return settingsData;
    }

    public boolean isGlobalEnabled() {
        ReaderOptions options = getSettings();
        // On first use the options are loaded from settings and cached in settingsData. Later
        // calls reuse them until loadRules or saveSettings replaces them.
        if (options == null) {
            options = settings.getReadingFlags();
            settingsData.setValue(options);
        }
        return options.isHyphenated();
    }

    public boolean isAllowed(String host) {
        if (rules == null) return isGlobalEnabled();

        return rules.allowedFor(host, isGlobalEnabled());
    }

    public void loadRules() {
        ReaderOptions options = settings.getReadingFlags();
        settingsData.setValue(options);

        List<String> allowed = new ArrayList<>();
        List<String> disallowed = new ArrayList<>();

        List<String> hosts = store.getHosts();
        for (String host : hosts) {
            SiteConf conf = store.getSiteConf(host);
            if (conf != null && conf.getFlag1() && conf.isFlag4()) {
                // A host whose getFlag4(false) returns true is filed as allowed; all other
                // qualifying hosts are filed as disallowed.
                if (conf.getFlag4(false)) {
                    allowed.add(host);
                } else {
                    disallowed.add(host);
                }
            }
        }

        // The constructor takes the disallowed list first and the allowed list second.
        rules = new HostRules(disallowed, allowed);
        rulesData.setValue(rules);
    }

    public void resetRule(String host) {
        host = HostUtils.normalizeHost(host);
        // Only hosts that HostRules held are reset. The list is republished before the store
        // changes.
        if (rules != null && rules.remove(host)) {
            rulesData.setValue(rules);
            EditableSiteConf conf = store.getEditable(host);
            conf.resetFlag4();
            // A record with nothing left set is deleted rather than saved empty.
            if (conf.isEmpty()) {
                store.remove(host);
            } else {
                store.saveSite(host, conf);
            }
        }
    }

    public void saveSettings(boolean bold, boolean hyphenated) {
        ReaderOptions options = settings.getReadingFlags();
        options.setItalicText(bold);
        options.setHyphenated(hyphenated);
        // The options are stored before OptionFlags is marked and settingsData is updated, so
        // observers see values that are already saved.
        settings.setReadingFlags(options);
        OptionFlags.getInstance().setHighlighted(true);
        settingsData.setValue(options);
    }
}
