package app.download.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads of the download engine: a growing pool for tasks and their chunks (a task waits on its
 * chunks in the same pool, so the pool must not be bounded), and the main thread for callbacks.
 */
public class DownloadExecutors {

    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor callbackExecutor = mainHandler::post;

    public ExecutorService getExecutor() {
        return executor;
    }

    public Executor callbackExecutor() {
        return callbackExecutor;
    }
}
