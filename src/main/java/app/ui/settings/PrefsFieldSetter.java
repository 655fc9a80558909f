/*
 * Assigns a FilterEngine to AccountFragment.syncHelper and a ReaderSettings to
 * AccountFragment.accountStore; each setter writes one field without checks.
 */
package app.ui.settings;

import app.filter.FilterEngine;
import app.flags.ReaderSettings;

public final class PrefsFieldSetter {
    public static void setPrefs(AccountFragment instance, FilterEngine field_prefs) {
        instance.syncHelper = field_prefs;
    }

    public static void setSettings(AccountFragment instance, ReaderSettings field_settings) {
        instance.accountStore = field_settings;
    }
}
