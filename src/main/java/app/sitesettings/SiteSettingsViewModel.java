/*
 * Holds the default allow setting for the site screen and the sites that have their own rule. It
 * uses ReaderSettings for the default, which lives in the reader options' light-theme flag. It
 * uses SiteRepository for the per-site flags. loadSites reads every stored host into a HostRules
 * and publishes it. The setters save first and then publish again, so the fragment rebuilds.
 * Per-site changes do nothing until loadSites has set siteData.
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

public class SiteSettingsViewModel extends AutoDisposeViewModel {
    public final SiteRepository repository;
    public final ReaderSettings settings;
    public HostRules siteData = null;
    public final MutableLiveData<Boolean> allowed = new MutableLiveData<>();
    public final MutableLiveData<HostRules> sitesLiveData = new MutableLiveData<>(null);

    public SiteSettingsViewModel(SiteRepository repository, ReaderSettings settings) {
        this.repository = repository;
        this.settings = settings;
    }

    public LiveData<Boolean> getAllowedLiveData() {
        return allowed;
    }

    public LiveData<HostRules> getSitesLiveData() {
        return sitesLiveData;
    }

    public HostRules getSiteData() {
        return siteData;
    }

    public boolean isDefaultAllowed() {
        return settings.getReadingFlags().isLightTheme();
    }

    public boolean isAllowed(String siteDomain) {
        if (siteData == null) {
            return isDefaultAllowed();
        }

        // Hosts without their own rule take the default.
        return siteData.allowedFor(siteDomain, isDefaultAllowed());
    }

    public void setSiteAllowed(String siteDomain, boolean allow) {
        // Returns without writing while sites are not loaded, or when HostRules rejects the rule.
        // The host is used as given, with no normalization.
        if (siteData == null || !siteData.canSetRule(siteDomain, allow)) {
            return;
        }

        EditableSiteConf siteConf = repository.getEditable(siteDomain);
        // flag1 marks the rule as set, and loadSites only lists sites that have it.
        siteConf.setFlag1(true);
        siteConf.setFlag1024Inverse(allow);
        repository.saveSite(siteDomain, siteConf);
        sitesLiveData.setValue(siteData);
    }

    public void setDefaultAllowed(boolean allow) {
        ReaderOptions options = settings.getReadingFlags();
        options.setLightTheme(allow);
        settings.setReadingFlags(options);
        // The value is saved first and then published, so the rebuild shows what was stored.
        allowed.setValue(allow);
    }

    public void loadSites() {
        allowed.setValue(isDefaultAllowed());

        List<String> blockedSites = new ArrayList<>();
        List<String> allowedSites = new ArrayList<>();
        for (String siteDomain : repository.getHosts()) {
            SiteConf siteConf = repository.getSiteConf(siteDomain);
            // Only sites whose flag returns the same value for both fallback arguments are listed.
            // That value does not depend on the argument passed. A true value files the site as
            // blocked, and false files it as allowed.
            if (siteConf != null && siteConf.getFlag1() && siteConf.getFlag1024Inverse(true) == siteConf.getFlag1024Inverse(false)) {
                if (siteConf.getFlag1024Inverse(false)) {
                    blockedSites.add(siteDomain);
                } else {
                    allowedSites.add(siteDomain);
                }
            }
        }

        siteData = new HostRules(allowedSites, blockedSites);
        sitesLiveData.setValue(siteData);
    }

    public void resetSite(String siteDomain) {
        // A host that was not listed leaves storage unchanged.
        if (siteData == null || !siteData.remove(siteDomain)) {
            return;
        }

        sitesLiveData.setValue(siteData);
        EditableSiteConf siteConf = repository.getEditable(siteDomain);
        siteConf.resetFlag1024();
        // Once the rule is cleared, an otherwise empty config is deleted instead of being saved.
        if (siteConf.isEmpty()) {
            repository.remove(siteDomain);
        } else {
            repository.saveSite(siteDomain, siteConf);
        }
    }
}
