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

/**
 * Loads the current per-site choices.
 */
public class ChoiceViewModel extends AutoDisposeViewModel {
    /**
     * Sites are found through listSites and findSite and are written back with saveSite or
     * removeSite.
     */
    public final SiteRepository repository;
    public final ReaderSettings settings;
    /**
     * Stays null until load(); setChoice and resetSite do nothing before then.
     */
    public ChoiceSet choices = null;
    public final MutableLiveData<Integer> modeData = new MutableLiveData<>();
    public final MutableLiveData<ChoiceSet> listData = new MutableLiveData<>();

    public ChoiceViewModel(SiteRepository repository, ReaderSettings settings) {
        this.repository = repository;
        this.settings = settings;
    }

    /**
     * Loads the site choices from the repository.
     */
    public void load() {
        refreshMode();

        List<String> defaultList = new ArrayList<>();
        List<String> onlyList = new ArrayList<>();
        List<String> neverList = new ArrayList<>();

        for (String userAgent : repository.getHosts()) {
            SiteConf conf = repository.getSiteConf(userAgent);
            int mode = conf == null ? 0 : conf.getMode2048();
            // Sites without a conf, with flag1 cleared, or in mode 0 are left out of every list.
            if (conf == null || !conf.getFlag1() || mode == 0) {
                continue;
            }

            if (mode == 3) {
                neverList.add(userAgent);
            } else if (mode == 2) {
                onlyList.add(userAgent);
            } else {
                defaultList.add(userAgent);
            }
        }

        choices = new ChoiceSet();
        choices.addSites(defaultList, 1);
        choices.addSites(onlyList, 2);
        choices.addSites(neverList, 3);

        // listData is set with setValue(), the same call used everywhere in these view models.
        listData.setValue(choices);
    }

    /**
     * Sets the choice for a site.
     *
     * @param mode selected choice mode
     */
    public void setChoice(String userAgent, int mode) {
        String key = HostUtils.normalizeHost(userAgent);
        // The host is normalized first, so canSet and the repository both see the same key.
        if (choices == null || !choices.accepts(key, mode)) {
            return;
        }

        EditableSiteConf conf = repository.getEditable(key);
        // flag1 is set because load() skips any conf that lacks it.
        conf.setFlag1(true);
        conf.setMode2048(mode);
        repository.saveSite(key, conf);

        // The same ChoiceSet instance is posted again, which tells observers to re-read it.
        listData.setValue(choices);
    }

    /**
     * Gets the current global choice mode.
     *
     * @return global choice mode
     */
    public int getMode() {
        // Loads the mode lazily, so the unboxing below never meets a null.
        if (modeData.getValue() == null) {
            refreshMode();
        }
        return modeData.getValue();
    }

    /**
     * Observes the choice mode.
     *
     * @return choice mode observable
     */
    public LiveData<Integer> getModeData() {
        return modeData;
    }

    /**
     * Gets the effective choice mode for a site.
     *
     * @return effective choice mode
     */
    public int getModeForSite(String userAgent) {
        if (userAgent == null) {
            return getMode();
        }
        // Uses choices without a null check; it must be called only after load().
        return choices.modeOf(userAgent, getMode());
    }

    /**
     * Gets current choices.
     *
     * @return current choices
     */
    public ChoiceSet getChoices() {
        return choices;
    }

    /**
     * Observes the list of site choices.
     *
     * @return site choices observable
     */
    public MutableLiveData<ChoiceSet> getListData() {
        return listData;
    }

    /**
     * Resets the choice for a site.
     */
    public void resetSite(String userAgent) {
        String key = HostUtils.normalizeHost(userAgent);
        if (choices == null || !choices.remove(key)) {
            return;
        }

        // Observers are notified before the store is updated.
        listData.setValue(choices);

        EditableSiteConf conf = repository.getEditable(key);
        // If clearing the mode leaves nothing set, the site entry is removed instead of saved.
        conf.setMode2048(0);
        if (conf.isEmpty()) {
            repository.remove(key);
        } else {
            repository.saveSite(key, conf);
        }
    }

    /**
     * Sets the global default choice mode.
     *
     * @param mode selected global choice mode
     */
    public void setGlobalMode(int mode) {
        ReaderOptions options = settings.getReadingFlags();
        // Only mode 3 turns preferLocal on; any other value turns it off.
        options.setPreferLocal(mode == 3);
        settings.setReadingFlags(options);

        refreshMode();
    }

    public final void refreshMode() {
        ReaderOptions options = settings.getReadingFlags();
        // The global mode is always 3 or 2, never 1.
        int mode = options.isPreferLocal() ? 3 : 2;
        modeData.setValue(mode);
    }
}
