package app.browser;

import app.script.ScriptManager;

import inject.AppComponent2;

/**
 * Creates one shared instance on first use and hands out the ScriptManager from AppComponent2,
 * asked for again on every getPreferences call.
 */
public class SettingsHolder {
   public static SettingsHolder instance;

   public final ScriptManager loadPreferences() {
      return AppComponent2.getScriptManager();
   }

   public static SettingsHolder getInstance() {
      if (instance == null) {
         instance = new SettingsHolder();
      }

      return instance;
   }

   public static ScriptManager getPreferences() {
      return getInstance().loadPreferences();
   }
}
