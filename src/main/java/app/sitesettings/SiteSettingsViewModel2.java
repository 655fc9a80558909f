/*
 * Holds the global allow value and the per-host rules, with per-host entries in SiteRepository and
 * the global flag in ReaderSettings. loadSites must run first: until it builds rules,
 * setSiteAllowed and clearSite do nothing and isSiteAllowed returns the global value. Each change
 * is saved to storage and republished through allowed or rulesLive.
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

public class SiteSettingsViewModel2 extends AutoDisposeViewModel {

    public final SiteRepository store;
    public final ReaderSettings settings;

    /**
     * Null until loadSites; the same instance is reused and re-emitted after each change.
     */
    public HostRules rules = null;

    public final MutableLiveData<Boolean> allowed = new MutableLiveData<>();
    public final MutableLiveData<HostRules> rulesLive = new MutableLiveData<>(null);

    public SiteSettingsViewModel2(SiteRepository store, ReaderSettings settings) {
        this.store = store;
        this.settings = settings;
    }

    public void setSiteAllowed(String host, boolean allowed) {
        if (rules == null) {
            return;
        }

        // A host that rules refuses leaves storage unchanged.
        if (!rules.canSetRule(host, allowed)) {
            return;
        }

        final EditableSiteConf siteConf = store.getEditable(host);

        siteConf.setFlag1(true);
        siteConf.setFlag8(allowed);

        store.saveSite(host, siteConf);

        // The same rules object is emitted again; LiveData still notifies observers when the value
        // is the same instance.
        rulesLive.setValue(rules);
    }

    public boolean isAllowedGlobally() {
        return settings.getReadingFlags().isLetterSpaced();
    }

    public LiveData<Boolean> getAllowed() {
        return allowed;
    }

    public HostRules getRules() {
        return rules;
    }

    public LiveData<HostRules> getRulesLive() {
        return rulesLive;
    }

    public boolean isSiteAllowed(String host) {
        if (rules == null) {
            return isAllowedGlobally();
        }

        return rules.allowedFor(host, isAllowedGlobally());
    }

    public void loadSites() {
        allowed.setValue(isAllowedGlobally());

        final List<String> enableSites = new ArrayList<>();
        final List<String> blockedSites = new ArrayList<>();

        for (String host: store.getHosts()) {
            final SiteConf conf = store.getSiteConf(host);
            if (conf == null) {
                continue;
            }

            // Only entries with both getFlag1 and isFlag8 true count as rules; getFlag8(false)
            // then sorts each into the allowed or blocked list.
            if (!conf.getFlag1() || !conf.isFlag8()) {
                continue;
            }

            if (conf.getFlag8(false)) {
                enableSites.add(host);
            } else {
                blockedSites.add(host);
            }
        }

        this.rules = new HostRules(blockedSites, enableSites);
        this.rulesLive.setValue(rules);
    }

    public void clearSite(String host) {
        if (rules == null) {
            return;
        }

        if (!rules.remove(host)) {
            return;
        }

        // Published before the storage update, so the list drops the host first.
        rulesLive.setValue(rules);

        final EditableSiteConf siteConf = store.getEditable(host);
        siteConf.resetFlag8();

        // An entry with nothing left set after the reset is deleted instead of saved.
        if (siteConf.isEmpty()) {
            store.remove(host);
        } else {
            store.saveSite(host, siteConf);
        }
    }

    public void setGlobalAllowed(boolean isEnabled) {
        // Save new global flag setting
        final ReaderOptions flags = settings.getReadingFlags();
        flags.setLetterSpaced(isEnabled);
        settings.setReadingFlags(flags);

        final OptionFlags optFlags = OptionFlags.getInstance();
        optFlags.setHighlighted(true);

        allowed.setValue(isEnabled);
    }

}
