/*
 * A DownloadTask subtype with no added members; SystemDownloader fills these from DownloadManager
 * rows.
 */
package app.download;

import download.task.DownloadTask;

@SuppressWarnings("deprecation")
public class DownloadInfo extends DownloadTask {
}
