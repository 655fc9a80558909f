package app.download.task;

/**
 * The outcome of a {@link DownloadTask}: completed, or failed with the error that stopped it.
 */
public class TaskResult {

    public final DownloadError error;

    public TaskResult(DownloadError error) {
        this.error = error;
    }

    public static TaskResult completed() {
        return new TaskResult(null);
    }

    public static TaskResult failed(DownloadError error) {
        return new TaskResult(error);
    }

    public boolean isFailed() {
        return error != null;
    }

    public DownloadError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "TaskResult{error=" + error + '}';
    }
}
