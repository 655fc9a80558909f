/*
 * Search engine with one fixed URL ending in q=, returned for both mobile and desktop searches.
 */
package app.search.engines;

public class DuckDuckGoSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        return "https://duckduckgo.com/?q=";
    }

    @Override
    public String getName() {
        return "duckduckgo";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
