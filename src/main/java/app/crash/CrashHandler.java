/*
 * Routes uncaught exceptions to a single CrashListener given to install. A runnable posted to the
 * main looper catches exceptions thrown on the main thread. Exceptions on other threads go through
 * a replacement default uncaught-exception handler. Both paths read the listener through
 * getListener at the moment of the crash.
 */
package app.crash;

import android.os.Handler;
import android.os.Looper;


public final class CrashHandler {

    public static CrashListener crashListener;

    public static boolean alreadySetup;

    public static Thread.UncaughtExceptionHandler normalExceptionHandler;

    public static CrashListener getListener() {
        return crashListener;
    }

    /**
     * Synchronized and guarded by alreadySetup, so only the first call installs anything; later
     * calls are ignored, and so are their listeners.
     */
    public static synchronized void install(final CrashListener listener) {
        if (alreadySetup) return;
        alreadySetup = true;
        crashListener = listener;
        // Keeps the main looper running after exceptions thrown on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Looper.loop();
                    } catch (Throwable throwable) {
                        // An UnknowException is not reported; it ends the loop and lets the
                        // runnable return.
                        if (throwable instanceof UnknowException) {
                            break;
                        } else {
                            if (getListener() != null) {
                                getListener().onCrash(Looper.getMainLooper().getThread(), throwable);
                            }
                        }
                    }
                }
            }
        });
        normalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (getListener() != null) {
                    getListener().onCrash(t, e);
                }
            }
        });
    }

    public interface CrashListener {
        void onCrash(Thread thread, Throwable throwable);
    }
}
