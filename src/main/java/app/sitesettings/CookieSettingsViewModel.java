/*
 * Holds the default mode for the cookie screen and the sites that have their own mode. It reads
 * and writes them through ReaderSettings and SiteRepository. The default lives in the reader
 * options' display mode and is published via choice. Per-site modes are stored in each site's
 * config and collected into a ChoiceSet, which is published via siteDataLiveData. Every mutator
 * writes storage first and then publishes again, so the fragment's observers can rebuild.
 * loadSites must run before any per-site change, because those changes return early while siteData
 * is null.
 */
package app.sitesettings;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.sitesettings.rules.ChoiceSet;
import app.sitesettings.rules.HostUtils;

import mark.via.common.rx.AutoDisposeViewModel;

public class CookieSettingsViewModel extends AutoDisposeViewModel {
    public final SiteRepository repository;
    public final ReaderSettings settings;
    public ChoiceSet siteData = null;
    public final MutableLiveData<Integer> choice = new MutableLiveData<>();
    public final MutableLiveData<ChoiceSet> siteDataLiveData = new MutableLiveData<>(null);

    public CookieSettingsViewModel(SiteRepository repository, ReaderSettings settings) {
        this.repository = repository;
        this.settings = settings;
    }

    public MutableLiveData<Integer> getChoiceLiveData() {
        return choice;
    }

    public MutableLiveData<ChoiceSet> getSiteDataLiveData() {
        return siteDataLiveData;
    }

    public int getCurrentChoice() {
        // The first read pulls the value from settings, so callers never get an empty LiveData.
        // The result is unboxed to int.
        if (choice.getValue() == null) {
            refreshChoice();
        }
        return choice.getValue();
    }

    public ChoiceSet getSiteData() {
        return siteData;
    }

    public int getSiteChoice(String siteDomain) {
        if (siteData == null) {
            return getCurrentChoice();
        }

        // Hosts without their own entry fall back to the current default.
        return siteData.modeOf(siteDomain, getCurrentChoice());
    }

    public void setSiteChoice(String host, int choice) {
        String domain = HostUtils.normalizeHost(host);
        // Returns without writing when sites are not loaded yet or when the ChoiceSet rejects the
        // host/mode pair.
        if (siteData == null || !siteData.accepts(domain, choice)) {
            return;
        }

        EditableSiteConf siteConf = repository.getEditable(domain);
        // setFlag1(true) is what makes loadSites treat the mode as explicitly set; entries without
        // it are skipped.
        siteConf.setFlag1(true);
        siteConf.setMode64(choice);
        repository.saveSite(domain, siteConf);
        // The same ChoiceSet instance is posted again; LiveData still notifies observers, which
        // rebuild the list from it.
        siteDataLiveData.setValue(siteData);
    }

    public void setDefaultChoice(int choice) {
        ReaderOptions options = settings.getReadingFlags();
        options.setDisplayMode(choice);
        settings.setReadingFlags(options);
        // Reloads the stored value into choice, so observers see exactly what was persisted.
        refreshChoice();
    }

    public void loadSites() {
        refreshChoice();

        List<String> alwaysSites = new ArrayList<>();
        List<String> favoriteSites = new ArrayList<>();
        List<String> blockedSites = new ArrayList<>();

        for (String siteDomain : repository.getHosts()) {
            SiteConf siteConf = repository.getSiteConf(siteDomain);
            int mode = siteConf == null ? 0 : siteConf.getMode64();
            // A site is kept only when it has a config, flag1 is set and its mode is non-zero.
            if (siteConf == null || !siteConf.getFlag1() || mode == 0) {
                continue;
            }

            if (mode == 3) {
                blockedSites.add(siteDomain);
            } else if (mode == 2) {
                favoriteSites.add(siteDomain);
            } else {
                alwaysSites.add(siteDomain);
            }
        }

        siteData = new ChoiceSet();
        siteData.addSites(alwaysSites, 1);
        siteData.addSites(favoriteSites, 2);
        siteData.addSites(blockedSites, 3);
        siteDataLiveData.setValue(siteData);
    }

    public void resetSite(String host) {
        String domain = HostUtils.normalizeHost(host);
        // remove returning false means the host was not listed. In that case storage is left
        // untouched.
        if (siteData == null || !siteData.remove(domain)) {
            return;
        }

        siteDataLiveData.setValue(siteData);
        EditableSiteConf siteConf = repository.getEditable(domain);
        siteConf.setMode64(0);
        // Clearing the mode can leave the config with nothing else in it; the entry is then
        // deleted instead of being saved empty.
        if (siteConf.isEmpty()) {
            repository.remove(domain);
        } else {
            repository.saveSite(domain, siteConf);
        }
    }

    public final void refreshChoice() {
        ReaderOptions options = settings.getReadingFlags();
        choice.setValue(options.getDisplayMode());
    }
}
