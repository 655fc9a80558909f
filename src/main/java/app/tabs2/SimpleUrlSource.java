/*
 * Supplies a fixed URL through UrlSource, with no saved tab state attached.
 */
package app.tabs2;

public class SimpleUrlSource implements UrlSource {
    public final String url;

    public SimpleUrlSource(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
