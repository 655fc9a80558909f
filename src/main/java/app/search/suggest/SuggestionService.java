/*
 * Holds the current SuggestionSource and answers SuggestionProvider queries through it.
 * selectProvider swaps the source by number, and a null source switches suggestions off.
 */
package app.search.suggest;

import java.util.List;

import app.search.suggestion.SearchSuggestion;
import app.search.suggestion.SuggestionProvider;

public class SuggestionService implements SuggestionProvider {
    public SuggestionSource provider;

    public SuggestionService() {
        provider = null;
    }

    @Override
    public List<SearchSuggestion> query(final String query, final int limit, final int scopes) {
        // Reading the field once means the null check and the call use the same source, even if
        // setProvider runs in between.
        SuggestionSource p = provider;
        // Only queries whose scopes include bit 0x10 reach the source; other scopes, or no source,
        // give null.
        if (p != null && (scopes & 0x10) != 0)
            return p.search(query, limit);
        return null;
    }

    public void selectProvider(int which) {
        SuggestionSource p;
        switch (which) {
            case 1:
                p = new GoogleSuggestionProvider();
                break;
            case 2:
                p = new BaiduSuggestionProvider();
                break;
            case 3:
                p = new BingSuggestionProvider();
                break;
            case 4:
                p = new So360SuggestionProvider();
                break;
            // Any number outside 1 to 4 clears the provider.
            default:
                p = null;
                break;
        }
        setProvider(p);
    }

    public void setProvider(SuggestionSource p) {
        provider = p;
    }
}
