/*
 * Dagger factory that builds a BrowserPresenter from nine providers, one for each constructor
 * argument. create only stores the providers. Each get call pulls a value from every provider and
 * passes them in constructor order through newInstance, which can also be called directly with
 * ready-made instances. Whether values are reused between calls depends on how the providers are
 * bound, not on this class.
 */
package app.browser;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.history.HistoryStore;
import app.filter.FilterEngine;
import app.sync.data.SyncSource;
import app.bookmark.BookmarkStore;
import app.search.suggestion.SuggestionLoader;
import app.tabs3.TabStore;
import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class BrowserPresenterFactory implements Factory<BrowserPresenter> {
    public final Provider<BrowserHost> host;
    public final Provider<ReaderSettings> prefs;
    public final Provider<HistoryStore> store;
    public final Provider<SiteRepository> analytics;
    public final Provider<FilterEngine> client;
    public final Provider<SyncSource> loader;
    public final Provider<BookmarkStore> repo;
    public final Provider<SuggestionLoader> helper;
    public final Provider<TabStore> cache;

    public BrowserPresenterFactory(Provider<BrowserHost> providers, Provider<ReaderSettings> settings, Provider<HistoryStore> historys, Provider<SiteRepository> siteRepositorys, Provider<FilterEngine> filterEngines, Provider<SyncSource> syncSources, Provider<BookmarkStore> bookmarks, Provider<SuggestionLoader> suggestionLoaders, Provider<TabStore> tabs) {
        this.host = providers;
        prefs = settings;
        store = historys;
        analytics = siteRepositorys;
        client = filterEngines;
        loader = syncSources;
        repo = bookmarks;
        helper = suggestionLoaders;
        cache = tabs;
    }

    /**
     * The parameter order here must match the constructor and newInstance, because all nine
     * arguments are positional and several share nothing but their provider type.
     */
    public static BrowserPresenterFactory create(Provider<BrowserHost> providers, Provider<ReaderSettings> settings, Provider<HistoryStore> historys, Provider<SiteRepository> siteRepositorys, Provider<FilterEngine> filterEngines, Provider<SyncSource> syncSources, Provider<BookmarkStore> bookmarks, Provider<SuggestionLoader> suggestionLoaders, Provider<TabStore> tabs) {
        return new BrowserPresenterFactory(providers, settings, historys, siteRepositorys, filterEngines, syncSources, bookmarks, suggestionLoaders, tabs);
    }

    public static BrowserPresenter newInstance(BrowserHost browserHost, ReaderSettings settings, HistoryStore fragment, SiteRepository providers, FilterEngine providerss, SyncSource syncSource, BookmarkStore bookmarkStore, SuggestionLoader suggestionLoader, TabStore tabStore) {
        return new BrowserPresenter(browserHost, settings, fragment, providers, providerss, syncSource, bookmarkStore, suggestionLoader, tabStore);
    }

    /**
     * Values are fetched in constructor order on each call, and the factory keeps no presenter of
     * its own, so every call builds a new BrowserPresenter.
     */
    @Override
    public BrowserPresenter get() {
        return newInstance(host.get(), prefs.get(), store.get(), analytics.get(), client.get(), loader.get(), repo.get(), helper.get(), cache.get());
    }
}
