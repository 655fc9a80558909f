/*
 * Keeps recent search queries in memory, newest first, and offers them as suggestions only when
 * the input is empty.
 */
package app.search.suggestion.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.search.suggestion.SearchSuggestion;
import app.search.suggestion.SuggestionProvider;

public class TranslateResponse implements SuggestionProvider {
    public final List<String> queries = new ArrayList<>();

    @Override
    public List<SearchSuggestion> query(String query, int maxResults, int type) {
        // Requires bit 32 and null or empty input. For example, with queries [c, b, a] and
        // maxResults 2, it returns c and b, each with a null URL and type 32.
        if ((type & 32) == 32 && (query == null || query.isEmpty()) && maxResults > 0) {
            int count = Math.min(maxResults, queries.size());
            List<SearchSuggestion> results = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                results.add(SearchSuggestion.createSuggestion(null, queries.get(i), 32));
            }
            return results;
        }
        return Collections.emptyList();
    }

    public void addQuery(String query) {
        if (query != null) {
            query = query.trim();
            if (!query.isEmpty()) {
                // Removing before inserting at index 0 moves a repeated query to the front instead
                // of duplicating it: [b, a] plus "a" gives [a, b].
                this.queries.remove(query);
                this.queries.add(0, query);
            }
        }
    }

    public void removeQuery(String query) {
        // A null or empty argument clears every stored query instead of removing one.
        if (query == null || query.isEmpty()) {
            this.queries.clear();
        } else {
            this.queries.remove(query);
        }
    }
}
