/*
 * Holds the global on/off value and the per-host enabled/disabled rules for
 * DomainSettingsFragment. The global value is read from the reader options' underline setting.
 * loadRules publishes that value and collects hosts with flag1 set into allowed or disallowed
 * lists. setRule and resetRule change both the HostRules and the repository, then republish it.
 * setGlobalEnabled writes the option, marks OptionFlags highlighted and updates enabledData.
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

import mark.via.common.rx.AutoDisposeViewModel;

public class HostToggleViewModel extends AutoDisposeViewModel {

    public final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();
    public final MutableLiveData<HostRules> rulesData = new MutableLiveData<>(null);
    public final SiteRepository store;
    public final ReaderSettings settings;
    /**
     * Null until loadRules runs; setRule and resetRule do nothing while it is null.
     */
    public HostRules rules = null;

    public HostToggleViewModel(SiteRepository store, ReaderSettings settings) {
        super();
        this.store = store;
        this.settings = settings;
    }

    public void setRule(String host, boolean enabled) {
        // The host is used as passed in. The store is written only when rules are loaded and
        // HostRules accepts the change.
        if (this.rules != null && this.rules.canSetRule(host, enabled)) {
            EditableSiteConf conf = store.getEditable(host);
            conf.setFlag1(true);
            conf.setFlag2(enabled);
            store.saveSite(host, conf);
            rulesData.setValue(rules);
        }
    }

    public LiveData<Boolean> getEnabledData() {
        return enabledData;
    }

    public HostRules getRules() {
        return rules;
    }

    public LiveData<HostRules> getRulesData() {
        return rulesData;
    }

    public boolean isGlobalEnabled() {
        // Reads settings on every call rather than the cached enabledData.
        ReaderOptions options = settings.getReadingFlags();
        return options.isUnderlineText();
    }

    public boolean isRuleEnabled(String host) {
        // Without loaded rules, every host resolves to the global value.
        if (rules == null) return isGlobalEnabled();

        return rules.allowedFor(host, isGlobalEnabled());
    }

    public void loadRules() {
        boolean enabled = isGlobalEnabled();
        enabledData.setValue(enabled);

        List<String> allowed = new ArrayList<>();
        List<String> disallowed = new ArrayList<>();

        List<String> hosts = store.getHosts();
        for (String host : hosts) {
            SiteConf conf = store.getSiteConf(host);
            if (conf == null)
                continue;
            boolean flag1 = conf.getFlag1();
            if (flag1) {
                // The flag is read with both defaults. When the two reads disagree, the host is
                // skipped. When they agree, the shared value picks the list: a stored true reads
                // true both times and lands in allowed.
                boolean implicit = conf.getFlag2OrDefault(true);
                boolean explicit = conf.getFlag2OrDefault(false);
                if (implicit != explicit) continue;
                if (conf.getFlag2OrDefault(false)) {
                    allowed.add(host);
                } else {
                    disallowed.add(host);
                }
            }
        }

        rules = new HostRules(disallowed, allowed);
        rulesData.setValue(rules);
    }

    public void resetRule(String host) {
        // Only hosts that HostRules held are reset. The list is republished first, and a record
        // left empty is deleted rather than saved.
        if (this.rules != null && this.rules.remove(host)) {
            rulesData.setValue(rules);
            EditableSiteConf conf = store.getEditable(host);
            conf.resetFlag2();
            if (conf.isEmpty()) {
                store.remove(host);
            } else {
                store.saveSite(host, conf);
            }
        }
    }

    public void setGlobalEnabled(boolean enabled) {
        ReaderOptions options = settings.getReadingFlags();
        options.setUnderlineText(enabled);
        settings.setReadingFlags(options);
        // The option is saved before enabledData changes, so the observer's rebuild reads the
        // stored value.
        OptionFlags.getInstance().setHighlighted(true);
        enabledData.setValue(enabled);
    }
}
