package app.browser;

import f.a.d_2;

import h.a.a;

import app.history.HistoryStore;
import app.filter.FilterEngine;
import app.sync.data.SyncSource;
import app.bookmark.BookmarkStore;
import app.search.suggestion.SuggestionLoader;
import app.tabs3.TabStore;
import app.flags.ReaderSettings;
import app.core.data.site.repository.SiteRepository;

/**
 * Injection factory. Each get() resolves every provider again and builds a new presenter. The
 * arguments go to the constructor in the same order as the fields.
 */
public final class BrowserPresenterFactory implements d_2<BrowserPresenter> {
    public final a<BrowserHost> host;
    public final a<ReaderSettings> prefs;
    public final a<HistoryStore> store;
    public final a<SiteRepository> analytics;
    public final a<FilterEngine> client;
    public final a<SyncSource> loader;
    public final a<BookmarkStore> repo;
    public final a<SuggestionLoader> helper;
    public final a<TabStore> cache;

    public BrowserPresenterFactory(a<BrowserHost> providers, a<ReaderSettings> settings, a<HistoryStore> historys, a<SiteRepository> siteRepositorys, a<FilterEngine> filterEngines, a<SyncSource> syncSources, a<BookmarkStore> bookmarks, a<SuggestionLoader> suggestionLoaders, a<TabStore> tabs) {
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

    public static BrowserPresenterFactory create(a<BrowserHost> providers, a<ReaderSettings> settings, a<HistoryStore> historys, a<SiteRepository> siteRepositorys, a<FilterEngine> filterEngines, a<SyncSource> syncSources, a<BookmarkStore> bookmarks, a<SuggestionLoader> suggestionLoaders, a<TabStore> tabs) {
        return new BrowserPresenterFactory(providers, settings, historys, siteRepositorys, filterEngines, syncSources, bookmarks, suggestionLoaders, tabs);
    }

    public static BrowserPresenter newInstance(BrowserHost browserHost, ReaderSettings settings, HistoryStore fragment, SiteRepository providers, FilterEngine providerss, SyncSource syncSource, BookmarkStore bookmarkStore, SuggestionLoader suggestionLoader, TabStore tabStore) {
        return new BrowserPresenter(browserHost, settings, fragment, providers, providerss, syncSource, bookmarkStore, suggestionLoader, tabStore);
    }

    @Override
    public BrowserPresenter get() {
        // Which instance each provider returns, shared or fresh, is decided by the providers, not
        // here.
        return newInstance(host.get(), prefs.get(), store.get(), analytics.get(), client.get(), loader.get(), repo.get(), helper.get(), cache.get());
    }
}
