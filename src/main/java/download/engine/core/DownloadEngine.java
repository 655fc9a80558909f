package download.engine.core;

import android.content.Context;

import app.download.core.ComponentRegistry;
import app.download.core.DownloadComponents;
import app.download.core.DownloadExecutors;
import app.download.db.ChunkDatabase;
import app.download.storage.ContentUriOutputFactory;
import app.download.storage.NetworkChecker;
import app.download.storage.OutputFactory;
import app.download.storage.UriFileOutputFactory;
import app.download.task.DefaultTaskFactory;
import app.download.task.DownloadQueue;
import download.listener.ListenerDispatcher;

/**
 * Builds the download engine once per process: the task store, the listener dispatcher, the task
 * queue and what the tasks are made from.
 */
public class DownloadEngine {

    public static DownloadManager manager;

    /**
     * Synchronized so two first calls cannot build two engines over the same database. Later calls
     * return the first manager whatever context they pass.
     */
    public static synchronized DownloadManager getManager(Context context) {
        if (manager == null) {
            // Only the application context is kept, so no activity is held for the life of the
            // process.
            Context appContext = context.getApplicationContext();
            DownloadExecutors executors = new DownloadExecutors();
            ChunkDatabase database = new ChunkDatabase(appContext);
            ListenerDispatcher dispatcher = new ListenerDispatcher(executors, database);
            ContentUriOutputFactory contentOutputs = new ContentUriOutputFactory(appContext);
            UriFileOutputFactory fileOutputs = new UriFileOutputFactory();
            // content: uris go through the content resolver, anything else is a plain file
            OutputFactory outputs = path -> path != null && path.startsWith("content:")
                    ? contentOutputs.create(path) : fileOutputs.create(path);
            // Registered before the queue and manager exist, so the components are in place before
            // any task can be queued.
            ComponentRegistry.setComponents(new DownloadComponents(executors, database,
                    new NetworkChecker(appContext), dispatcher, outputs));
            DownloadQueue queue = new DownloadQueue(new DefaultTaskFactory(), executors, database, dispatcher);
            manager = new DownloadManager(queue, database, dispatcher);
        }
        return manager;
    }
}
