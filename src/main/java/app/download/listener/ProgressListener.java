/*
 * Receives download progress as long values, current against maximum.
 */
package app.download.listener;

import download.task.DownloadTask;

public interface ProgressListener {

    void onProgress(DownloadTask task, long progress, long max);
}
