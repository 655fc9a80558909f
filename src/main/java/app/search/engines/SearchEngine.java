/*
 * Contract for an engine's name and its mobile and desktop search URL prefixes.
 */
package app.search.engines;

public interface SearchEngine {
    String getSearchUrl();

    String getName();

    String getDesktopSearchUrl();
}
