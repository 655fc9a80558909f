/*
 * Holds the globally selected user agent and the per-host agent assignments. These are built from
 * saved entries, built-in agents from the sync store and stored site configurations.
 * loadSiteAgents must run before the edit methods, because setUserAgent and resetAgent return
 * early while the host list is null. Edits change the published list in place, set it again on its
 * LiveData, and then write the host's configuration to SiteRepository.
 */
package app.sitesettings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.storage.sync.SearchEngine;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.sitesettings.rules.HostUtils;
import app.sitesettings.model.UserAgentItem;

import mark.via.common.rx.AutoDisposeViewModel;

import timber.log.Timber;

public class UserAgentViewModel extends AutoDisposeViewModel {

    public final HistoryStore logger;

    public final SiteRepository store;
    public final ReaderSettings settings;

    public final MutableLiveData<SearchEngine> selectedAgentLiveData = new MutableLiveData<>();
    public final MutableLiveData<List<UserAgentItem>> agentsLiveData = new MutableLiveData<>();

    public UserAgentViewModel(HistoryStore logger, SiteRepository store, ReaderSettings settings) {
        this.logger = logger;
        this.store = store;
        this.settings = settings;
    }

    public LiveData<SearchEngine> getSelectedAgentLiveData() {
        return selectedAgentLiveData;
    }

    public LiveData<List<UserAgentItem>> getAgentsLiveData() {
        return agentsLiveData;
    }

    /**
     * Read again from the sync store on every call.
     */
    public List<SearchEngine> getBuiltinAgents() {
        return logger.getSyncStore().getAll(1);
    }

    public SearchEngine getSelectedAgent() {
        return selectedAgentLiveData.getValue();
    }

    public List<UserAgentItem> getAgents() {
        return agentsLiveData.getValue();
    }

    public SearchEngine findAgent(final String host) {
        return findAgent(host, getSelectedAgent());
    }

    /**
     * The host is lowercased with Locale.ROOT and compared exactly with each item's host, so
     * stored hosts only match when they are already lowercase. def is returned for empty input,
     * for a missing or empty list, and when nothing matches.
     */
    public SearchEngine findAgent(final String host, SearchEngine def) {
        if (host == null || host.isEmpty()) {
            return def;
        }

        final String hostLower = host.toLowerCase(Locale.ROOT);
        List<UserAgentItem> agents = getAgents();
        if (agents == null || agents.isEmpty()) {
            return def;
        }

        for (UserAgentItem item : agents) {
            if (hostLower.equals(item.getHost())) {
                return item.getEngine();
            }
        }

        return def;
    }

    public void resetAgent(String host) {
        String key = HostUtils.normalizeHost(host);
        List<UserAgentItem> agents = getAgents();
        // A null list means loadSiteAgents has not run, and nothing is written.
        if (agents == null || key == null || key.isEmpty()) {
            return;
        } else if (!agents.remove(new UserAgentItem(key))) {
            return;
        }

        agentsLiveData.setValue(agents);

        EditableSiteConf conf = store.getEditable(key);
        // -1000 is the choice that loadSiteAgents skips, so the host no longer gets a row. A
        // configuration left empty is deleted.
        conf.setUserAgentChoice(-1000);
        if (conf.isEmpty()) {
            store.remove(key);
        } else {
            store.saveSite(key, conf);
        }
    }

    public void setUserAgent(String host, SearchEngine engine) {
        final String key = HostUtils.normalizeHost(host);
        List<UserAgentItem> agents = getAgents();
        if (agents == null || key == null || key.isEmpty() || engine == null) {
            return;
        }

        // This is the custom string the new item carries: the engine's own value for the custom
        // id, otherwise the one kept by an existing item for the host. For example, a host with
        // custom text that switches to a built-in agent keeps that text on its item.
        String userAgent = null;
        if (engine.getId() == -999) {
            userAgent = engine.getValue();
        }

        UserAgentItem item = UserAgentItem.create(key, engine);

        // Any existing item for the host, found through UserAgentItem equality, is replaced.
        int index = agents.indexOf(item);
        if (index >= 0) {
            if (engine.getId() != -999) {
                userAgent = agents.get(index).getCustomAgent();
            }
            agents.remove(index);
        }

        Timber.d("custom user agent: %s", userAgent);
        item.setCustomAgent(userAgent);
        agents.add(item);
        // Sorted after each insert, so the list follows UserAgentItem's natural ordering.
        Collections.sort(agents);
        agentsLiveData.setValue(agents);

        EditableSiteConf conf = store.getEditable(key);
        conf.setFlag1(true);
        conf.setUserAgentChoice(engine.getId());
        // The engine's value is stored as the custom user agent for every choice, not only for the
        // custom one.
        conf.setCustomUserAgent(engine.getValue());
        store.saveSite(key, conf);
    }

    public void loadSiteAgents(List<SearchEngine> engines) {
        // copy data into a mutable collection
        List<SearchEngine> available = new ArrayList<>(engines);
        available.addAll(logger.getSyncStore().getAll(1));

        // The global choice is the first available engine whose id equals settings.getSpacing().
        // With no match, the LiveData keeps its earlier value.
        int id = settings.getSpacing();
        for (SearchEngine engine : available) {
            if (engine.getId() == id) {
                selectedAgentLiveData.setValue(engine);
                break;
            }
        }

        // add user agents stored for sites
        List<UserAgentItem> agents = new ArrayList<>();
        for (String host : store.getHosts()) {
            SiteConf conf = store.getSiteConf(host);
            // Skipped here: missing configurations, ones without getFlag1 set, and hosts whose
            // choice is the reset value -1000.
            if (conf == null || !conf.getFlag1()
                    || conf.getUserAgentChoice() == -1000) {
                continue;
            }

            String customAgent = conf.getUserAgentOrDefault(null);
            // Custom choices are built from the stored string alone. Other ids need a matching
            // available engine, and a host whose id matches none is left out.
            if (conf.getUserAgentChoice() == -999) {
                agents.add(new UserAgentItem(host, -999, customAgent, customAgent));
            } else {
                for (SearchEngine e : available) {
                    if (e.getId() == conf.getUserAgentChoice()) {
                        UserAgentItem item = UserAgentItem.create(host, e);
                        item.setCustomAgent(customAgent);
                        agents.add(item);
                        break;
                    }
                }
            }
        }

        // Hosts stay in store.getHosts order here; in this class only setUserAgent sorts.
        agentsLiveData.setValue(agents);
    }

}
