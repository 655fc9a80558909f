/*
 * Writes the payload of a data URI into the request's output file, with no network access. call()
 * skips the work when the request's status already passes StatusCodes.isInformational, and rejects
 * URLs that are not data URIs. Otherwise loadData() opens the output through the factory and hands
 * it to UriUtil.writeDataUri. On failure the message and throwable are copied onto the request
 * before status 200 is set; success sets status 100, and the listener hears each real change.
 */
package app.download.task;

import java.io.IOException;

import download.task.StatusCodes;
import download.listener.DownloadListener;
import timber.log.Timber;
import app.download.storage.OutputFactory;
import app.download.storage.SeekableOutput;
import app.download.util.UriUtil;

public class DataUriFetchTask implements DownloadTask {
    public static final String TAG = "b";
    public final download.task.DownloadTask request;
    public final DownloadListener listener;
    public final String url;
    public final OutputFactory fetcher;

    public DataUriFetchTask(download.task.DownloadTask task, OutputFactory fileFactory, DownloadListener listener) {
        request = task;
        url = task.getUrl();
        this.listener = listener;
        this.fetcher = fileFactory;
        // The URI is copied into url above before the request's URL is cleared, so this call must
        // stay after that copy.
        task.setUrl(null);
    }

    @Override
    public void cancel() {
        // Only logs; a running call() is not stopped.
        Timber.tag(TAG).d("Data uri task can not be paused");
    }

    @Override
    public TaskResult call() {
        if (StatusCodes.isInformational(request.getStatus())) {
            return TaskResult.completed();
        }
        DownloadError failure = null;
        if (!UriUtil.isDataUri(url)) {
            failure = DownloadError.fromCode(2);
        }
        if (failure == null) {
            failure = loadData();
        }
        if (failure != null) {
            request.setMessage(failure.getMessage());
            request.setError(failure.getThrowable());
            updateStatus(200);
            return TaskResult.failed(failure);
        }
        updateStatus(100);
        return TaskResult.completed();
    }

    public final void updateStatus(int newStatus) {
        // The listener hears only real changes, and the old status is read before it is
        // overwritten.
        if (request.getStatus() != newStatus) {
            int oldStatus = request.getStatus();
            request.setStatus(newStatus);
            listener.onStatusChanged(request, oldStatus, newStatus);
        }
    }

    /**
     * Returns null on success. Once the output was created, the finally block closes it on every
     * path and ignores close errors.
     */
    public final DownloadError loadData() {
        SeekableOutput file = null;
        try {
            try {
                file = fetcher.create(request.getFileUriText());
            } catch (IOException | IllegalArgumentException e) {
                Timber.tag(TAG).e(e, e.getMessage());
                return DownloadError.fromException(12, e);
            }
            if (UriUtil.writeDataUri(url, file)) {
                return null;
            }
            return DownloadError.fromCode(40);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
