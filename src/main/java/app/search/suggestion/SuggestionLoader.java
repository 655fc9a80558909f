/*
 * Gathers suggestions from three providers, chosen by bits of an integer type mask, and offers
 * each path both synchronously and as a deferred RxJava Observable. The local path combines
 * addresses pulled out of the query with remote provider results. The shortcut path asks the
 * history provider, and only for blank input. The fallback path reads an LRU cache keyed by the
 * trimmed query before asking the fallback provider. The cache is created lazily on the first
 * store and dropped by clearCache or by a provider switch in setMode.
 */
package app.search.suggestion;

import androidx.collection.LruCache;
import app.browser.url.UrlHelper;
import app.browser.url.UrlUtils;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.model.HistoryItem;
import app.search.suggest.SuggestionService;
import app.search.suggestion.provider.TranslateRequest;
import app.search.suggestion.provider.TranslateResponse;

public class SuggestionLoader {
    public final SuggestionProvider remoteProvider;
    public final SuggestionProvider fallbackProvider;
    public final SuggestionProvider historyProvider;
    public int mode = 0;
    public LruCache<String, List<SearchSuggestion>> cache = null;

    public SuggestionLoader(SuggestionProvider suggestionservice, SuggestionProvider service, SuggestionProvider sqliteservice) {
        this.remoteProvider = suggestionservice;
        this.fallbackProvider = service;
        this.historyProvider = sqliteservice;
    }

    private List fetchLocal(String query, int type) {
        return loadLocal(query, type);
    }

    private List fetchShortcut(String query, int type) {
        return loadShortcut(query, type);
    }

    private List fetchFallback(String query, int type) {
        return loadCachedOrFallback(query, type);
    }

    public void addToHistory(String query) {
        // Queries are recorded only when the history provider is a TranslateResponse; otherwise
        // the call does nothing.
        if (historyProvider instanceof TranslateResponse) {
            ((TranslateResponse) historyProvider).addQuery(query);
        }
    }

    public final void cacheResults(String query, List<SearchSuggestion> results) {
        if (query == null || results == null) {
            return;
        }
        if (this.cache == null) {
            // Holds at most 128 query keys; past that, the least recently used entry is evicted.
            this.cache = new LruCache<>(128);
        }
        this.cache.put(query, results);
    }

    public final List<SearchSuggestion> getCached(String query) {
        if (query == null || this.cache == null) {
            return null;
        }
        List<SearchSuggestion> cachedResults = this.cache.get(query);
        return cachedResults;
    }

    public final void clearCache() {
        if (this.cache == null) {
            return;
        }
        this.cache.evictAll();
        this.cache = null;
    }

    public void removeFromHistory(String str) {
        if (historyProvider instanceof TranslateResponse) {
            ((TranslateResponse) historyProvider).removeQuery(str);
        }
    }

    public final List<SearchSuggestion> loadLocal(String query, int type) {
        if (query == null || (query = query.trim()).isEmpty()) {
            // Blank input skips URL extraction and the remote provider. Only with bit 32 set is
            // the history provider asked, receiving null for null input or the trimmed empty
            // string otherwise.
            return ((type & 32) != 0) ? historyProvider.query(query, 5, type) : Collections.emptyList();
        }
        List<SearchSuggestion> results = new ArrayList<>();
        // URL extraction is skipped for queries of 10000 characters or more; the remote lookup
        // below also needs fewer than 500.
        if (query.length() < 10000) {
            // addresses found in the query, titled by their host
            for (String url : UrlUtils.INSTANCE.extractUrls(query)) {
                String host = UrlHelper.instance.getAuthority(url);
                if (!host.isEmpty()) {
                    results.add(new SearchSuggestion(0, host, url, 0));
                }
            }
        }
        // Any of the low four bits (mask 15) enables the remote lookup, capped at 5 items and
        // appended after the extracted addresses.
        if ((type & 15) != 0 && query.length() < 500 && remoteProvider != null) {
            List histories = remoteProvider.query(query, 5, type);
            if (histories != null) {
                results.addAll(histories);
            }
        }
        return results;
    }

    public Observable<List<SearchSuggestion>> loadLocalAsync(String query, int type) {
        if (query != null && query.length() >= 10000) {
            // Input this long would yield nothing from loadLocal either, so an empty list is
            // emitted without running the local work.
            return Observable.fromCallable(Collections::emptyList);
        }
        // fromCallable defers the lookup until subscription, so no provider work happens on the
        // calling thread here.
        return Observable.fromCallable(() -> fetchLocal(query, type));
    }

    public final List<SearchSuggestion> loadShortcut(String query, int type) {
        if ((type & 32) == 0) {
            return Collections.emptyList();
        }
        // Unlike loadLocal, any non-blank query returns nothing: recent entries are offered only
        // for null or blank input.
        if (query != null && !(query = query.trim()).isEmpty()) {
            return Collections.emptyList();
        }
        return historyProvider.query(query, 5, type);
    }

    public Observable<List<SearchSuggestion>> loadShortcutAsync(String query, int type) {
        if ((type & 32) == 0) {
            return Observable.fromCallable(Collections::emptyList);
        }
        return Observable.fromCallable(() -> fetchShortcut(query, type));
    }

    public final List<SearchSuggestion> loadCachedOrFallback(String query, int type) {
        // The trimmed query is the cache key, so "cat" and " cat " share one entry.
        if (query == null || (query = query.trim()).isEmpty() || (type & 16) == 0) {
            return Collections.emptyList();
        }
        List<SearchSuggestion> results = new ArrayList<>();
        List<SearchSuggestion> cached = getCached(query);
        // A null provider result is not cached, so the next call for that query asks the provider
        // again.
        if (fallbackProvider != null && cached == null) {
            cached = fallbackProvider.query(query, 5, type);
            if (cached != null) {
                cacheResults(query, cached);
            }
        }
        if (cached != null) {
            // Copying into a fresh list keeps callers from altering the list held in the cache.
            results.addAll(cached);
        }
        return results;
    }

    public Observable<List<SearchSuggestion>> loadFallbackAsync(String query, int type) {
        // Input over 200 characters, or input recognised as a web URL, never reaches the fallback
        // provider.
        if ((type & 16) == 0 || (query != null && query.length() > 200) || UrlHelper.instance.isWebUrl(query)) {
            return Observable.fromCallable(Collections::emptyList);
        }
        return Observable.fromCallable(() -> fetchFallback(query, type));
    }

    public Observable<List<SearchSuggestion>> loadAllAsync(String query, int type) {
        // merge emits the local and fallback lists as separate items, so subscribers receive two
        // lists rather than one combined result.
        return Observable.merge(loadLocalAsync(query, type), loadFallbackAsync(query, type));
    }

    public void setMode(int searchenginemode) {
        if (this.mode == searchenginemode) {
            return;
        }
        // The mode changes only when the fallback provider is a SuggestionService, so with any
        // other provider repeated calls keep passing the early check.
        if (this.fallbackProvider instanceof SuggestionService) {
            this.mode = searchenginemode;
            ((SuggestionService) fallbackProvider).selectProvider(searchenginemode);
            // Cached lists are keyed only by query, so without clearing they would keep returning
            // results from the previously selected provider.
            clearCache();
        }
    }

    public void setBrowserHistory(List<HistoryItem> historyentries) {
        if (remoteProvider instanceof TranslateRequest) {
            ((TranslateRequest) remoteProvider).setHistoryEntries(historyentries);
        }
    }
}
