/*
 * Keeps the default mode, read from the ReaderOptions touch mode through ReaderSettings, alongside
 * a ChoiceSet of hosts that have their own mode stored in SiteRepository. Each is published
 * through its own LiveData. reload must run first, because setMode and clearSite do nothing while
 * the set is null, and getModeFor reads the set directly. Each change is written to the repository
 * or settings and then republished, so observers rebuild from the new state.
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

public class SitePermissionViewModel extends AutoDisposeViewModel {

    public final SiteRepository repo;

    public final ReaderSettings settings;

    public final MutableLiveData<Integer> modeLive;

    public final MutableLiveData<ChoiceSet> sitesLive;

    /**
     * Null until reload. It is replaced on each reload; otherwise it is changed in place and
     * posted again as the same instance.
     */
    public ChoiceSet sites;

    public SitePermissionViewModel(SiteRepository repo, ReaderSettings settings) {
        this.sites = null;
        this.modeLive = new MutableLiveData<>();
        this.sitesLive = new MutableLiveData<>();
        this.repo = repo;
        this.settings = settings;
    }

    /**
     * The host is normalized so the same site matches in both the set and the repository. Nothing
     * is written unless the set is loaded and ChoiceSet.accepts returns true for the pair. In that
     * case flag1 is set, the mode is stored, the entry is saved and the set is reposted.
     */
    public void setMode(String host, int mode) {
        String normalizeHost = HostUtils.normalizeHost(host);
        if (sites != null && sites.accepts(normalizeHost, mode)) {
            EditableSiteConf editableSite = repo.getEditable(normalizeHost);
            editableSite.setFlag1(true);
            editableSite.setMode256(mode);
            repo.saveSite(normalizeHost, editableSite);
            sitesLive.setValue(sites);
        }
    }

    /**
     * Loads the default from settings on first read; the return unboxes the stored Integer.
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

    /**
     * A null host gives the default; otherwise ChoiceSet resolves the host, with the default
     * passed in as fallback.
     */
    public int getModeFor(String host) {
        if (host == null) {
            return getMode();
        }
        return sites.modeOf(host, getMode());
    }

    public ChoiceSet getSites() {
        return sites;
    }

    public MutableLiveData<ChoiceSet> getSitesLiveData() {
        return sitesLive;
    }

    /**
     * Refreshes the default, then sorts every stored host by its mode. Only entries with flag1 set
     * and a non-zero mode count. Modes 3 and 2 get their own lists, and any other non-zero value
     * lands in the list added as mode 1, so a stored 5 shows as mode 1.
     */
    public void reload() {
        refreshMode();
        List<String> turnedOfSites = new ArrayList<>();
        List<String> turnedOnSites = new ArrayList<>();
        List<String> defaultSites = new ArrayList<>();
        for (String host : repo.getHosts()) {
            SiteConf siteConf = repo.getSiteConf(host);
            int siteMode = siteConf == null ? 0 : siteConf.getMode256();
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

        // The new set replaces the old one, is filled with modes 1, 2 and then 3, and is published
        // once.
        ChoiceSet location = new ChoiceSet();
        sites = location;
        sites.addSites(turnedOfSites, 1);
        sites.addSites(turnedOnSites, 2);
        sites.addSites(defaultSites, 3);
        sitesLive.setValue(sites);
    }

    /**
     * Acts only if the normalized host was in the set. The set is reposted before the repository
     * write. The mode is reset to 0, and the whole entry is removed when nothing else is left in
     * it.
     */
    public void clearSite(String host) {
        String normalizeHost = HostUtils.normalizeHost(host);
        if (sites != null && sites.remove(normalizeHost)) {
            sitesLive.setValue(sites);
            EditableSiteConf editableSite = repo.getEditable(normalizeHost);
            editableSite.setMode256(0);
            if (editableSite.isEmpty()) {
                repo.remove(normalizeHost);
            } else {
                repo.saveSite(normalizeHost, editableSite);
            }
        }
    }

    /**
     * A read-modify-write of the options; refreshMode then publishes the value read back from
     * settings.
     */
    public void setDefaultMode(int mode) {
        ReaderOptions flags = settings.getReadingFlags();
        flags.setTouchMode(mode);
        settings.setReadingFlags(flags);
        refreshMode();
    }

    /**
     * LiveData.setValue must run on the main thread, so every caller of this must as well.
     */
    public final void refreshMode() {
        ReaderOptions flags = settings.getReadingFlags();
        modeLive.setValue(flags.getTouchMode());
    }
}
