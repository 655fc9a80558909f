/*
 * Static setters that each copy one dependency, a FilterEngine, a BookmarkStore or a
 * ReaderSettings, into its field on a SettingsFragment5 instance.
 */
package app.ui.settings;

import app.bookmark.BookmarkStore;
import app.flags.ReaderSettings;
import app.filter.FilterEngine;

public final class FontManagerFieldInjector {
    public static void setDelegate(SettingsFragment5 instance, FilterEngine sessionInfo) {
        instance.sessionInfo = sessionInfo;
    }

    public static void setRepository(SettingsFragment5 instance, BookmarkStore repository) {
        // The BookmarkStore is stored in the field named backupCodec.
        instance.backupCodec = repository;
    }

    public static void setSettings(SettingsFragment5 instance, ReaderSettings settings) {
        instance.settings = settings;
    }
}
