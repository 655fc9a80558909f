/*
 * Static setters that assign an ActionHost's listener and store fields from outside the class.
 */
package app.browser;

import app.flags.ReaderSettings;

public final class FieldSetters {
   public static void setListener(ActionHost host, ReaderSettings listener) {
      host.listener = listener;
   }

   public static void setStore(ActionHost host, BrowserStore store) {
      host.store = store;
   }
}
