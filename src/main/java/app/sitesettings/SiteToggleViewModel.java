/*
 * Holds a two-state default, read from the ReaderOptions high-contrast flag as mode 3 when the
 * flag is set and 2 otherwise, alongside a ChoiceSet of hosts whose own mode is stored as mode8192
 * in SiteRepository. Both are published through LiveData. reload must run before setMode,
 * clearSite or getModeFor, since these depend on the set. Each change is written to the repository
 * or settings and then republished, so observers rebuild the list.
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
import app.sitesettings.rules.ChoiceSet;
import app.sitesettings.rules.HostUtils;

import mark.via.common.rx.AutoDisposeViewModel;

public class SiteToggleViewModel extends AutoDisposeViewModel {

    public final SiteRepository repo;

    public final ReaderSettings settings;

    public final MutableLiveData<Integer> modeLive;

    public final MutableLiveData<ChoiceSet> sitesLive;

    /**
     * Null until reload; replaced on each reload, otherwise changed in place and reposted as the
     * same object.
     */
    public ChoiceSet sites;

    public SiteToggleViewModel(SiteRepository repo, ReaderSettings settings) {
        this.sites = null;
        this.modeLive = new MutableLiveData<>();
        this.sitesLive = new MutableLiveData<>();
        this.repo = repo;
        this.settings = settings;
    }

    /**
     * The host is normalized so the set and the repository agree on it. Nothing is written until
     * the set is loaded and ChoiceSet.accepts returns true. In that case flag1 is set, mode8192 is
     * stored, the entry is saved and the set is reposted.
     */
    public void setMode(String host, int mode) {
        String normalizeHost = HostUtils.normalizeHost(host);
        if (sites != null && sites.accepts(normalizeHost, mode)) {
            EditableSiteConf editableSite = repo.getEditable(normalizeHost);
            editableSite.setFlag1(true);
            editableSite.setMode8192(mode);
            repo.saveSite(normalizeHost, editableSite);
            sitesLive.setValue(sites);
        }
    }

    /**
     * A null host gets the default; otherwise ChoiceSet resolves the host, with the default as
     * fallback.
     */
    public int getModeFor(String host) {
        if (host == null) {
            return getMode();
        }
        return sites.modeOf(host, getMode());
    }

    /**
     * Loads the default from settings on first read, so the return always has a value to unbox.
     */
    public int getMode() {
        if (modeLive.getValue() == null) {
            refreshMode();
        }
        return modeLive.getValue();
    }

    public LiveData<Integer> getModeLiveData() {
        return modeLive;
    }

    public ChoiceSet getSites() {
        return sites;
    }

    public MutableLiveData<ChoiceSet> getSitesLiveData() {
        return sitesLive;
    }

    /**
     * Refreshes the default, then sorts stored hosts by mode8192, counting only entries with flag1
     * set and a non-zero mode. Modes 3 and 2 get their own lists, and any other non-zero value
     * joins the list added as mode 1, so a stored 4 shows as mode 1.
     */
    public void reload() {
        refreshMode();
        List<String> turnedOfSites = new ArrayList<>();
        List<String> turnedOnSites = new ArrayList<>();
        List<String> defaultSites = new ArrayList<>();
        for (String host : repo.getHosts()) {
            SiteConf siteConf = repo.getSiteConf(host);
            int siteMode = siteConf == null ? 0 : siteConf.getMode8192();
            if (siteConf != null && siteConf.getFlag1()) {
                int result = siteMode;
                if (result != 0) {
                    if (result == 3) {
                        defaultSites.add(host);
                    } else if (result == 2) {
                        turnedOnSites.add(host);
                    } else {
                        turnedOfSites.add(host);
                    }
                }
            }
        }

        // A new set replaces the old one, is filled with modes 1, 2 and then 3, and is published
        // once.
        ChoiceSet location = new ChoiceSet();
        sites = location;
        sites.addSites(turnedOfSites, 1);
        sites.addSites(turnedOnSites, 2);
        sites.addSites(defaultSites, 3);
        sitesLive.setValue(sites);
    }

    /**
     * Acts only if the normalized host was in the set. It reposts the set first, then zeroes
     * mode8192 and removes the entry when nothing else remains in it, or saves it otherwise.
     */
    public void clearSite(String host) {
        String normalizeHost = HostUtils.normalizeHost(host);
        if (sites != null && sites.remove(normalizeHost)) {
            sitesLive.setValue(sites);
            EditableSiteConf editableSite = repo.getEditable(normalizeHost);
            editableSite.setMode8192(0);
            if (editableSite.isEmpty()) {
                repo.remove(normalizeHost);
            } else {
                repo.saveSite(normalizeHost, editableSite);
            }
        }
    }

    /**
     * Only mode 3 sets the flag; modes 1 and 2 both clear it, so setDefaultMode(1) leaves the
     * default at 2.
     */
    public void setDefaultMode(int mode) {
        ReaderOptions flags = settings.getReadingFlags();
        flags.setHighContrast(mode == 3);
        settings.setReadingFlags(flags);
        refreshMode();
    }

    /**
     * Maps the flag to 3 or 2, never 1; setValue needs the main thread.
     */
    public final void refreshMode() {
        ReaderOptions flags = settings.getReadingFlags();
        modeLive.setValue(flags.isHighContrast() ? 3 : 2);
    }
}
