package app.download.task;

/**
 * Stands for a task whose URL scheme no downloader handles: it does nothing and fails as
 * unsupported.
 */
public class NoopDownloadTask implements DownloadTask {

    @Override
    public TaskResult call() {
        return TaskResult.failed(DownloadError.fromCode(2));
    }

    @Override
    public void cancel() {
    }
}
