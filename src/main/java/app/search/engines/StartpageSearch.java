/*
 * Search engine with one fixed URL ending in query=, returned for both mobile and desktop searches
 * under the name startpage.
 */
package app.search.engines;

public class StartpageSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        return "https://startpage.com/do/search?query=";
    }

    @Override
    public String getName() {
        return "startpage";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
