/*
 * Stores two supplied objects directly into fields of a SearchBarFragment instance; each call
 * overwrites whatever value that field held before.
 */
package app.bind;

import app.flags.ReaderSettings;
import app.search.suggestion.SuggestionLoader;

public final class FieldBinder {
    public static void setNavigator(SearchBarFragment host, ReaderSettings factory) {
        host.tabSession = factory;
    }

    public static void setLinkHandler(SearchBarFragment host, SuggestionLoader linkBuilder) {
        host.suggestionProvider = linkBuilder;
    }
}
