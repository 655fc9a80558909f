package app.browser;

import app.prefs.Preferences;

import inject.AppComponent2;

/**
 * Lazy singleton without locking; calls from several threads at once may create more than one
 * instance.
 */
public class SettingsHolder {
   public static SettingsHolder instance;

   public final Preferences loadPreferences() {
      return AppComponent2.preferences();
   }

   public static SettingsHolder getInstance() {
      if (instance == null) {
         instance = new SettingsHolder();
      }

      return instance;
   }

   public static Preferences getPreferences() {
      return getInstance().loadPreferences();
   }
}
