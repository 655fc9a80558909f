/*
 * Search engine whose mobile URL goes through the touch path and whose desktop URL does not; both
 * end in text= so the query is appended.
 */
package app.search.engines;

public class YandexSearch implements SearchEngine {
    @Override
    public String getSearchUrl() {
        return "https://yandex.com/search/touch/?text=";
    }

    @Override
    public String getName() {
        return "yandex";
    }

    @Override
    public String getDesktopSearchUrl() {
        return "https://yandex.com/search/?text="; // same as getSearchUrl but without /touch/
    }
}
