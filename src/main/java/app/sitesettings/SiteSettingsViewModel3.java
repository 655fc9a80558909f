/*
 * Holds the default switch value and the per-host rule lists for the site settings screen, and
 * writes changes to ReaderSettings and SiteRepository. loadState publishes the default and builds
 * a HostRules object from the stored site configurations. Later edits go through that state, so
 * setSiteSetting and resetSite do nothing until loadState has run. After each change the matching
 * LiveData is set again, which makes the observing screen rebuild its list.
 */
package app.sitesettings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.sitesettings.rules.HostRules;

import mark.via.common.rx.AutoDisposeViewModel;

public class SiteSettingsViewModel3 extends AutoDisposeViewModel {

    public final ReaderSettings settings;
    public final SiteRepository store;

    /**
     * Null until loadState runs. The same instance is republished after each edit, and LiveData
     * notifies observers even when the value object is unchanged.
     */
    public HostRules state = null;
    public final MutableLiveData<Boolean> siteSettingsLiveData = new MutableLiveData<>();
    public final MutableLiveData<HostRules> stateLiveData = new MutableLiveData<>(null);

    public SiteSettingsViewModel3(SiteRepository store, ReaderSettings settings) {
        this.store = store;
        this.settings = settings;
    }

    public boolean isDefaultEnabled() {
        return settings.getReadingFlags().isKerning();
    }

    public LiveData<Boolean> getSiteSettingsLiveData() {
        return siteSettingsLiveData;
    }

    public LiveData<HostRules> getStateLiveData() {
        return stateLiveData;
    }

    public HostRules getState() {
        return state;
    }

    public boolean isSiteSettingEnabled(String host) {
        // Before the rules are loaded, every host reports the current default.
        if (state == null) {
            return isDefaultEnabled();
        }

        return state.allowedFor(host, isDefaultEnabled());
    }

    public void loadState() {
        siteSettingsLiveData.setValue(isDefaultEnabled());

        List<String> disabled = new ArrayList<>();
        List<String> enabled = new ArrayList<>();

        for (String host : store.getHosts()) {
            SiteConf site = store.getSiteConf(host);
            // Missing configurations and ones without getFlag1 set are skipped.
            if (site == null || !site.getFlag1()) {
                continue;
            }

            // A host is classified only when getFlag131072 gives the same result for both default
            // arguments; when the two differ, the host goes in neither list. The agreed value then
            // picks the list.
            if (site.getFlag131072(true) == site.getFlag131072(false)) {
                if (site.getFlag131072(false)) {
                    enabled.add(host);
                } else {
                    disabled.add(host);
                }
            }
        }

        state = new HostRules(disabled, enabled);
        stateLiveData.setValue(state);
    }

    public void setSiteSetting(String host, boolean accepted) {
        // Nothing is written when the rules are not loaded or canSetRule rejects this host and
        // value.
        if (state == null || !state.canSetRule(host, accepted)) {
            return;
        }

        EditableSiteConf conf = store.getEditable(host);
        conf.setFlag1(true);
        conf.setFlag131072(accepted);
        store.saveSite(host, conf);

        stateLiveData.setValue(state);
    }

    public void setDefaultSetting(boolean enabled) {
        // The whole flags object is read, changed and stored back, and only then is the new value
        // published.
        ReaderOptions opt = settings.getReadingFlags();
        opt.setKerning(enabled);
        settings.setReadingFlags(opt);

        siteSettingsLiveData.setValue(enabled);
    }

    public void resetSite(String host) {
        // The host must first leave the in-memory rules; if remove reports false, the stored
        // configuration is left untouched.
        if (state == null || !state.remove(host)) {
            return;
        }

        stateLiveData.setValue(state);

        EditableSiteConf conf = store.getEditable(host);
        conf.resetFlag131072();
        // After this flag is cleared, a configuration with nothing left is deleted rather than
        // saved empty.
        if (conf.isEmpty()) {
            store.remove(host);
        } else {
            store.saveSite(host, conf);
        }
    }

}
