package mark.via;

import android.os.Looper;
import android.os.Message;

import org.robolectric.util.ReflectionHelpers;

import app.auth.AuthCooldown;
import app.crash.CrashHandler;
import app.keystore.SoftwareKeyStore;
import app.storage.DatabaseHelper;
import inject.AppComponent2;
import timber.log.Timber;

/**
 * The app as Robolectric (the host) runs it. The host's main looper can't be entered again from
 * inside a message, so the crash hook's loop around the main looper is left out here, and
 * the device key store is the software stand-in in stubs/. Each test
 * starts the app as a new process would, so the graph, database and user-check grace time of the test before are dropped.
 * The feature toggles are fetched from this machine (a closed port unless a test serves them),
 * so no test reaches the placeholder endpoint.
 */
public class HostApp extends BrowserApp {
    @Override
    public void onCreate() {
        // Cleared so the crash handler sets itself up again on this start.
        CrashHandler.alreadySetup = false;
        // Trees planted by the test before are removed, so logs are not written twice.
        Timber.uprootAll();
        SoftwareKeyStore.install();
        // Nulling these statics makes the next access build new instances, as a new process would.
        AppComponent2.component = null;
        DatabaseHelper.database = null;
        AuthCooldown.instance = null;
        // commit, not apply, so the value is stored synchronously before super.onCreate runs.
        getSharedPreferences("features", MODE_PRIVATE).edit().putString("endpoint", "http://127.0.0.1:9/api/frontend").commit();
        super.onCreate();
        // The crash hook's loop around the main looper is taken off the queue before it runs.
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            Runnable callback = message.getCallback();
            if (callback != null && callback.getClass().getName().startsWith(CrashHandler.class.getName())) {
                message.getTarget().removeCallbacks(callback);
                break;
            }
        }
    }
}
