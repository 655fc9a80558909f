/*
 * Concrete DownloadTask type that DownloadScanner fills for files found on storage.
 */
package app.download;

import download.task.DownloadTask;

public class DownloadEntry extends DownloadTask {
}
