/*
 * Looks up a title string by int id and lets callers drop a cached title.
 */
package app.history;

public interface TitleLookup {

  String getTitle(int skinId);

  boolean removeTitle(int skinId);
}
