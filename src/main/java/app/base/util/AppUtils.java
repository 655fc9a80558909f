package app.base.util;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * App-wide actions.
 */
public class AppUtils {

    /**
     * Starts the launcher activity in a fresh task and ends this process, so everything that is
     * set up once at start (the icon skin among it) is set up again.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The process is killed only after the start request is sent, so the launcher activity
        // comes back in a new process.
        Process.killProcess(Process.myPid());
    }
}
