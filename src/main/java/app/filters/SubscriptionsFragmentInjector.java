/*
 * Sets the fragment's public prefs and settings fields, one injected FilterEngine or
 * ReaderSettings value per static method.
 */
package app.filters;

import app.filter.FilterEngine;
import app.flags.ReaderSettings;

public final class SubscriptionsFragmentInjector {
   public static void setPrefs(SubscriptionsFragment fragment, FilterEngine prefs) {
      fragment.prefs = prefs;
   }

   public static void setSettings(SubscriptionsFragment fragment, ReaderSettings settings) {
      fragment.settings = settings;
   }
}
