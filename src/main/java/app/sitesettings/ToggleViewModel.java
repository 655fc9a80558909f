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

/**
 * Loads the current per-site toggle rules.
 */
public class ToggleViewModel extends AutoDisposeViewModel {
    public final SiteRepository repository;
    public final ReaderSettings settings;
    /**
     * Stays null until load(); setToggle and resetSite do nothing before then.
     */
    public HostRules toggles = null;
    public final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();
    public final MutableLiveData<HostRules> listData = new MutableLiveData<>(null);

    public ToggleViewModel(SiteRepository repository, ReaderSettings settings) {
        this.repository = repository;
        this.settings = settings;
    }

    /**
     * Loads the global toggle and the per-site rules.
     */
    public void load() {
        ReaderOptions options = settings.getReadingFlags();
        // enabledData is filled here, so isEnabled returns false until load() has run.
        enabledData.setValue(options.isPrimary());

        List<String> disabledList = new ArrayList<>();
        List<String> enabledList = new ArrayList<>();

        for (String userAgent : repository.getHosts()) {
            SiteConf conf = repository.getSiteConf(userAgent);
            // Confs without flag1 are skipped, which is why setToggle sets it.
            if (conf == null || !conf.getFlag1()) {
                continue;
            }

            // A site is listed only when both getFlag16 reads agree; the shared value then chooses
            // its list.
            boolean primary = conf.getFlag16(true);            boolean secondary = conf.getFlag16(false);            if (primary == secondary) {

                if (secondary) {
                    enabledList.add(userAgent);
                } else {
                    disabledList.add(userAgent);
                }
            }

        }

        // The disabled list comes first in the constructor, before the enabled list.
        toggles = new HostRules(disabledList, enabledList);
        listData.setValue(toggles);
    }

    /**
     * Sets the toggle for a site.
     *
     * @param enabled whether the site is enabled
     */
    public void setToggle(String userAgent, boolean enabled) {
        // Does nothing before load() or when the rules reject the change; the key is used without
        // normalization.
        if (toggles == null || !toggles.canSetRule(userAgent, enabled)) {
            return;
        }

        EditableSiteConf conf = repository.getEditable(userAgent);
        conf.setFlag1(true);
        conf.setFlag16(enabled);
        repository.saveSite(userAgent, conf);

        // The same HostRules instance is posted again so observers rebuild from it.
        listData.setValue(toggles);
    }

    public LiveData<Boolean> getEnabledData() {
        return enabledData;
    }

    public HostRules getToggles() {
        return toggles;
    }

    /**
     * Observes the per-site rules.
     *
     * @return rules observable
     */
    public LiveData<HostRules> getListData() {
        return listData;
    }

    /**
     * Gets the current global toggle.
     *
     * @return whether the global toggle is on
     */
    public boolean isEnabled() {
        // Returns false while no value has been posted.
        return enabledData.getValue() != null && enabledData.getValue();
    }

    /**
     * Gets the effective toggle for a specific site.
     *
     * @return whether the site is enabled
     */
    public boolean isSiteEnabled(String key) {
        if (toggles == null) {
            // Before load() every site reports the global value.
            return isEnabled();
        }
        return toggles.allowedFor(key, isEnabled());
    }

    /**
     * Resets the toggle for a site.
     */
    public void resetSite(String userAgent) {
        if (toggles == null || !toggles.remove(userAgent)) {
            return;
        }

        // Observers are notified before the conf is reset and stored.
        listData.setValue(toggles);

        EditableSiteConf conf = repository.getEditable(userAgent);
        conf.resetFlag16();
        // If nothing is left in the conf after the reset, the whole entry is removed.
        if (conf.isEmpty()) {
            repository.remove(userAgent);
        } else {
            repository.saveSite(userAgent, conf);
        }
    }

    /**
     * Sets the global default toggle.
     *
     * @param enabled whether the global toggle is on
     */
    public void setEnabled(boolean enabled) {
        ReaderOptions options = settings.getReadingFlags();
        options.setPrimary(enabled);
        settings.setReadingFlags(options);

        OptionFlags flags = OptionFlags.getInstance();
        // The highlighted option flag is set on every global change, whichever direction it goes.
        flags.setHighlighted(true);

        enabledData.setValue(enabled);
    }
}
