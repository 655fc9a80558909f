/*
 * Callbacks that act on an ActionHost, plus a factory that builds one from a BrowserHost.
 */
package app.browser;

public interface Callback {
   void accept(ActionHost host);

   public interface Factory {
      Callback create(BrowserHost host);
   }
}
