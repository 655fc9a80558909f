/*
 * Search engine built around a caller-supplied URL, which it returns unchanged for both mobile and
 * desktop searches, under the fixed name unknown.
 */
package app.search.engines;

public class CustomSearch implements SearchEngine {
    public final String searchUrl;

    public CustomSearch(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    @Override
    public String getSearchUrl() {
        return searchUrl;
    }

    @Override
    public String getName() {
        return "unknown";
    }

    @Override
    public String getDesktopSearchUrl() {
        return getSearchUrl();
    }
}
