/*
 * Contract every suggestion source implements: query text, result limit, type mask.
 */
package app.search.suggestion;

import java.util.List;

public interface SuggestionProvider {
    List<SearchSuggestion> query(String query, int limit, int type);
}
