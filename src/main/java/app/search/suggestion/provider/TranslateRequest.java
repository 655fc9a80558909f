/*
 * Builds suggestions from four sources selected by bits of the type mask: an in-memory
 * browser-history list, a title search and a prefix search in the history store, and a bookmark
 * search. The per-source lists are merged in a fixed order and duplicate URLs are removed.
 * matchHistory yields nothing until setHistoryEntries has supplied a non-empty list.
 */
package app.search.suggestion.provider;

import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.browser.url.UrlHelper;
import app.data.model.HistoryItem;
import app.history.HistoryStore;
import app.search.suggestion.SearchSuggestion;
import app.search.suggestion.SuggestionProvider;
import app.search.suggestion.SuggestionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TranslateRequest implements SuggestionProvider {
    public final HistoryStore database;
    public final BookmarkStore bookmarks;
    public List<HistoryItem> historyEntries = null;

    public TranslateRequest(HistoryStore historystore, BookmarkStore bookmarkstore) {
        this.database = historystore;
        this.bookmarks = bookmarkstore;
    }

    @Override
    public List<SearchSuggestion> query(String input, int limit, int type) {
        if (limit <= 0 || input == null || input.isEmpty()) {
            return null;
        }
        if ((type & 15) == 0) {
            return null;
        }
        List<SearchSuggestion> finalList;
        List<SearchSuggestion> fromHistory = null;
        // Bit 4 matches the in-memory entries, bit 1 searches titles, bit 2 searches bookmarks and
        // bit 8 uses the store's prefix search; each source is asked for up to limit items.
        List<SearchSuggestion> fromInput = (type & 4) == 4 ? matchHistory(input, limit) : null;
        List<SearchSuggestion> fromTitle = (type & 1) == 1 ? fromHistoryEntries(database.findByTitle(input, limit), 1) : null;
        List<SearchSuggestion> fromBookmark = (type & 2) == 2 ? fromBookmarks(bookmarks.searchItems(input, "", limit), 2) : null;
        if ((type & 8) == 8) {
            fromHistory = fromHistoryEntries(database.findByPrefix(input, limit), 8);
        }
        // The merge order sets precedence: in-memory matches first, then titles, bookmarks and
        // prefix results. The result is null when every source is empty.
        finalList = SuggestionUtils.mergeSuggestions(fromInput, fromTitle, fromBookmark, fromHistory);
        if (finalList != null && (finalList.size() > 1)) {
            // keep only the first suggestion for each url
            HashSet<String> seenUrls = new HashSet<>();
            Iterator<SearchSuggestion> iterator = finalList.iterator();
            // Earlier entries win, so a URL returned by both the title search and the bookmark
            // search stays once, with type 1. Suggestions without a URL are never removed.
            while (iterator.hasNext()) {
                SearchSuggestion suggestion = iterator.next();
                String url = suggestion.getUrl();
                if (url != null && !url.isEmpty()) {
                    if (seenUrls.contains(url)) {
                        iterator.remove();
                    } else {
                        seenUrls.add(url);
                    }
                }
            }
        }
        return finalList;
    }

    public final List<SearchSuggestion> fromBookmarks(List<BookmarkItem> bookmarks, int type) {
        if (bookmarks == null || bookmarks.isEmpty()) {
            return null;
        }
        List<SearchSuggestion> finalList = new ArrayList<>();
        for (BookmarkItem bookmark : bookmarks) {
            finalList.add(SearchSuggestion.createSuggestion(bookmark.getUrl(), bookmark.getTitle(), type));
        }
        return finalList;
    }

    public final List<SearchSuggestion> fromHistoryEntries(List<HistoryItem> history, int type) {
        if (history == null || history.isEmpty()) {
            return null;
        }
        List<SearchSuggestion> finalList = new ArrayList<>();
        for (HistoryItem item : history) {
            finalList.add(SearchSuggestion.createSuggestion(item.getUrl(), item.getTitle(), type));
        }
        return finalList;
    }

    public final List<SearchSuggestion> matchHistory(String query, int max) {
        if (max <= 0 || this.historyEntries == null || this.historyEntries.isEmpty()) {
            return null;
        }
        if (query == null || query.isEmpty()) {
            return null;
        }
        List<SearchSuggestion> finalList = new ArrayList<>();
        int i = 0;
        for (HistoryItem item : this.historyEntries) {
            // Entries whose URL is not a web URL are skipped entirely.
            if (UrlHelper.instance.isWebUrl(item.getUrl())) {
                // Title matching is a case-sensitive substring test. URL matching needs a query
                // longer than 4 characters, so "news" checks titles only while "news1" also checks
                // URLs.
                if ((item.getTitle() != null && item.getTitle().contains(query)) || (query.length() > 4 && item.getUrl().contains(query))) {
                    finalList.add(SearchSuggestion.createFromHistory(item.getId(), item.getUrl(), item.getTitle()));
                    i++;
                    // Stops once max matches have been collected.
                    if (i >= max) {
                        break;
                    }
                }
            }
        }
        if (finalList.isEmpty()) {
            // An empty result becomes null, like the other helpers, so mergeSuggestions skips it.
            return null;
        }
        return finalList;
    }

    public void setHistoryEntries(List<HistoryItem> history) {
        this.historyEntries = history;
    }
}
