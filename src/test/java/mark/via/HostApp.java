package mark.via;

import app.crash.CrashHandler;
import inject.AppComponent2;

/**
 * The app as Robolectric (the host) runs it. The host's main looper can't be entered again from
 * inside a message, so the crash hook's loop around the main looper is left out here. Each test
 * starts the app as a new process would, so the graph of the test before is dropped.
 */
public class HostApp extends BrowserApp {
    @Override
    public void onCreate() {
        CrashHandler.alreadySetup = true;
        AppComponent2.component = null;
        super.onCreate();
    }
}
