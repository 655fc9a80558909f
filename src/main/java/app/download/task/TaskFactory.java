package app.download.task;

/**
 * Builds the {@link DownloadTask} that runs a stored task.
 */
public interface TaskFactory {
    /** A task that reports its status changes to the engine's listeners. */
    DownloadTask createTask(download.task.DownloadTask task);

    /** A task whose status changes are reported to no one. */
    DownloadTask createTaskWithDefaultFactory(download.task.DownloadTask task);
}
