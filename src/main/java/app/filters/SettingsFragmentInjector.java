/*
 * Sets the fragment's public prefs and settings fields; each static method assigns one given value
 * to one field.
 */
package app.filters;

import app.filter.FilterEngine;
import app.flags.ReaderSettings;

public final class SettingsFragmentInjector {
   public static void setPrefs(SettingsFragment fragment, FilterEngine prefs) {
      fragment.prefs = prefs;
   }

   public static void setSettings(SettingsFragment fragment, ReaderSettings settings) {
      fragment.settings = settings;
   }
}
