/*
 * Receives download progress as int values, current against maximum.
 */
package app.download.listener;

import download.task.DownloadTask;

public interface IntProgressListener {

    void onProgressInt(DownloadTask task, int progress, int max);
}
