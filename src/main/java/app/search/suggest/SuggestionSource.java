/*
 * Contract each suggestion provider meets: a query and a limit go in, and a list of suggestions
 * comes out.
 */
package app.search.suggest;

import java.util.List;

import app.search.suggestion.SearchSuggestion;

public interface SuggestionSource {
    List<SearchSuggestion> search(final String query, int limit);
}
