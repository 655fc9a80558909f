/*
 * Implements every DownloadListener method with an empty body, so progress, status and
 * listener-registration calls are accepted and ignored, with nothing stored or forwarded.
 */
package download.listener;

import download.task.Chunk;
import download.task.DownloadTask;
import app.download.listener.IntProgressListener;
import app.download.listener.ProgressListener;

public class NoOpListener implements DownloadListener
{
	@Override
	public void onProgress(DownloadTask task, Chunk chunk, long chunkLatestDownloaded, long chunkTotal) {

	}

	@Override
	public void onStatusChanged(DownloadTask task, int status, int errCode) {

	}

	@Override
	public void onTaskAdded(ProgressListener listener) {

	}

	@Override
	public void onTaskRemoved(ProgressListener listener) {

	}

	@Override
	public void registerListener(IntProgressListener listener) {

	}

	@Override
	public void unregisterListener(IntProgressListener listener) {

	}
}
