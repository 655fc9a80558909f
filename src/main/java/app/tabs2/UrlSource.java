/*
 * Gives WebTab the URL a new tab starts from.
 */
package app.tabs2;

public interface UrlSource {
    String getUrl();
}
