/*
 * Resets the session for the given url through AppComponent2, sets OptionFlags serif, then runs
 * the optional task.
 */
package app.session;

import android.content.Context;

import app.flags.OptionFlags;
import inject.AppComponent2;

public class SessionHelper {

    public static void resetSession(Context context, String url, Runnable task) {
        AppComponent2.getInstance().resetSession(url);

        OptionFlags.getInstance().setSerif(true);
        if (task != null) {
            task.run();
        }
    }
}
