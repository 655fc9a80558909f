/*
 * Writes the given SiteRepository straight into a BookmarkFragment's public bookmarkStore field,
 * with no checks.
 */
package app.ui.settings;

import app.site.config.store.SiteRepository;

public final class BookmarkFieldSetter {

    public static void setBookmarkStore(BookmarkFragment instance, SiteRepository field_bookmarkStore) {
        instance.bookmarkStore = field_bookmarkStore;
    }
}
