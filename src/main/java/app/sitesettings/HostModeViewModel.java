/*
 * Keeps the global mode and the per-host mode rules for the mode screen. loadRules derives the
 * global mode from settings, then sorts every stored host that has flag1 set and a non-zero mode
 * into a ChoiceSet by mode. setRuleMode and resetRule change both the in-memory ChoiceSet and the
 * repository, then republish the same ChoiceSet so observers rebuild. The global mode comes from
 * one reading option, so setGlobalMode writes that option and then re-derives modeData.
 */
package app.sitesettings;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import app.flags.ReaderSettings;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.sitesettings.rules.ChoiceSet;
import app.sitesettings.rules.HostUtils;

import mark.via.common.rx.AutoDisposeViewModel;

public class HostModeViewModel extends AutoDisposeViewModel {

    public final MutableLiveData<Integer> modeData = new MutableLiveData<>();
    public final MutableLiveData<ChoiceSet> rulesData = new MutableLiveData<>();

    public final SiteRepository store;
    public final ReaderSettings settings;

    /**
     * Null until loadRules runs; setRuleMode and resetRule do nothing while it is null.
     */
    public ChoiceSet rules = null;

    public HostModeViewModel(SiteRepository store, ReaderSettings settings) {
        super();
        this.store = store;
        this.settings = settings;
    }

    public void setRuleMode(String host, int mode) {
        // The host is normalized so the ChoiceSet lookup and the stored record use the same key.
        // The store is written only when the ChoiceSet accepts the change.
        host = HostUtils.normalizeHost(host);
        if (rules == null || !rules.accepts(host, mode)) return;

        EditableSiteConf conf = store.getEditable(host);
        conf.setFlag1(true);
        conf.setMode32768(mode);
        store.saveSite(host, conf);
        // Calling setValue with the same object still notifies observers, which is what rebuilds
        // the list.
        rulesData.setValue(rules);
    }

    public int getMode() {
        // Fills modeData from settings on first use, so the unboxing below never sees null.
        if (modeData.getValue() == null) {
            updateMode();
        }
        return modeData.getValue();
    }

    public LiveData<Integer> getModeData() {
        return modeData;
    }


    public int getRuleMode(String host) {
        if (host == null) return getMode();

        return rules.modeOf(host, getMode());
    }

    public ChoiceSet getRules() {
        return rules;
    }

    public MutableLiveData<ChoiceSet> getRulesData() {
        return rulesData;
    }

    public void loadRules() {
        updateMode();

        List<String> normalHosts = new ArrayList<>();
        List<String> invertHosts = new ArrayList<>();
        List<String> mixedHosts = new ArrayList<>();

        List<String> hosts = store.getHosts();
        for (String host : hosts) {
            SiteConf conf = store.getSiteConf(host);

            // A missing record counts as mode 0 and is skipped.
            int mode = conf == null ? 0 : conf.getMode32768();

            if (conf != null && conf.getFlag1() && (mode != 0)) {
                // Modes 3 and 2 each get their own list. Any other non-zero mode, such as 1, is
                // filed under 1.
                if (mode == 3) {
                    mixedHosts.add(host);
                } else if (mode == 2) {
                    invertHosts.add(host);
                } else {
                    normalHosts.add(host);
                }
            }
        }

        rules = new ChoiceSet();

        rules.addSites(normalHosts, 1);
        rules.addSites(invertHosts, 2);
        rules.addSites(mixedHosts, 3);

        rulesData.setValue(rules);
    }

    public void resetRule(String host) {
        host = HostUtils.normalizeHost(host);
        // Only hosts the ChoiceSet held are reset. The list is republished before the store is
        // touched, and a record left empty is deleted rather than saved.
        if (rules == null || !rules.remove(host)) return;

        rulesData.setValue(rules);
        EditableSiteConf conf = store.getEditable(host);
        conf.setMode32768(0);
        if (conf.isEmpty()) {
            store.remove(host);
        } else {
            store.saveSite(host, conf);
        }
    }

    public void setGlobalMode(int mode) {
        app.flags.ReaderOptions options = settings.getReadingFlags();
        // Only mode 3 turns the option on; any other value turns it off. updateMode then re-reads
        // the option, so modeData matches what was stored.
        options.setStrikeText(mode == 3);
        settings.setReadingFlags(options);
        updateMode();
    }

    // Global mode is 3 when the option is on, 2 otherwise.
    public final void updateMode() {
        app.flags.ReaderOptions options = settings.getReadingFlags();
        int mode = options.isStrikeText() ? 3 : 2;
        modeData.setValue(mode);
    }

}
