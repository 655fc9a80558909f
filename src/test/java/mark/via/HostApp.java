package mark.via;

import app.crash.CrashHandler;

/**
 * The app as Robolectric (the host) runs it. The host's main looper can't be entered again from
 * inside a message, so the crash hook's loop around the main looper is left out here. Each test
 * gets a new application, so the graph (a static) is built again for it.
 */
public class HostApp extends BrowserApp {
    @Override
    public void onCreate() {
        CrashHandler.alreadySetup = true;
        inject.AppComponent2.component = null;
        super.onCreate();
    }
}
