package app.download.core;

import app.download.db.ChunkDatabase;
import app.download.storage.NetworkStatus;
import app.download.storage.OutputFactory;
import download.listener.DownloadListener;

/**
 * The parts a download task is built from.
 */
public class DownloadComponents {

    public final DownloadExecutors executors;
    public final ChunkDatabase database;
    public final NetworkStatus networkStatus;
    public final DownloadListener statusListener;
    public final OutputFactory outputFactory;

    public DownloadComponents(DownloadExecutors executors, ChunkDatabase database, NetworkStatus networkStatus,
                              DownloadListener statusListener, OutputFactory outputFactory) {
        this.executors = executors;
        this.database = database;
        this.networkStatus = networkStatus;
        this.statusListener = statusListener;
        this.outputFactory = outputFactory;
    }

    public DownloadExecutors getExecutors() {
        return executors;
    }

    public ChunkDatabase getDatabase() {
        return database;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public DownloadListener getStatusListener() {
        return statusListener;
    }

    public OutputFactory getOutputFactory() {
        return outputFactory;
    }
}
