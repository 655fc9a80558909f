/*
 * Holds one suggestion as a relevance, a title, a URL and an integer type. Its factories fix the
 * relevance and type for common sources. All fields are public and mutable, so every holder of the
 * same instance sees changes made through any other.
 */
package app.search.suggestion;

public class SearchSuggestion {
    public int relevance;
    public String url;
    public String title;
    public int type;

    public SearchSuggestion(int relevance, String title, String url, int type) {
        this.relevance = relevance;
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public static SearchSuggestion createSuggestion(String url, String title, int type) {
        return new SearchSuggestion(0, title, url, type);
    }

    public static SearchSuggestion createForQuery(String query) {
        // The URL is left null, so getDisplayText shows the query text itself.
        return new SearchSuggestion(0, query, null, 16);
    }

    public static SearchSuggestion createFromHistory(int id, String url, String title) {
        // The history id is stored as the relevance value.
        return new SearchSuggestion(id, title, url, 4);
    }

    public int getRelevance() {
        return this.relevance;
    }

    public String getDisplayText() {
        // Prefers the URL; a null or empty URL falls back to the title, which may itself be null.
        return (this.url == null || this.url.isEmpty()) ? this.title : this.url;
    }

    public String getTitle() {
        return this.title;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        return "SearchSuggestion{title='" + title + "', url='" + url + "', type=" + type + "}";
    }
}
