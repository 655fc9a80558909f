/*
 * Splits one HTTP resource into equal byte blocks, each fetched by its own DownloadThread into a
 * shared local file. A DownloadMonitor thread checks the workers every 500 ms to total the missing
 * bytes, report progress and spot finished or failed blocks. start2 restarts the workers left in
 * threads, or, if there are none, asks the server for the length and creates fresh workers. pause
 * interrupts the monitor and the workers but keeps the thread objects, so the next start2
 * continues from each block's downloaded count.
 */
package app.download2;

import android.os.Build;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

// 状态值：1 = 已结束（完成或失败），2 = 已暂停，4 = 下载中
public class DownloadTask {

	public DownloadMonitor monitor;
	public ProgressListener listener;
	public long fileLength;
	public final String url;
	public final String filePath;
	public final int threadCount;
	/**
	 * The monitor sets a slot to null once its block completes, so a null slot means that block
	 * needs nothing more.
	 */
	public final DownloadThread[] threads;
	public int state;

	public interface ProgressListener {
		void onProgress (float progress);
	}

	public DownloadTask (String url, String filePath, int threadCount) {
		this.url = url;
		this.filePath = filePath;
		this.threadCount = threadCount;
		threads = new DownloadThread[threadCount];
		state = 2; // 已暂停
	}

	public class DownloadMonitor extends Thread {
		@Override public void run () {
			if (DownloadTask.getState(DownloadTask.this) == 2) return; // 已暂停
			try {
				long residue = getFileLength(DownloadTask.this);
				// residue starts at fileLength so the loop runs when a length is known; after each
				// pass it holds the bytes still missing across live workers.
				while (!isInterrupted() && residue > 0) {
					Thread.sleep(500);
					residue = 0;
					for (int i = 0; i < getThreadCount(DownloadTask.this); i++) {
						if (getThreads(DownloadTask.this)[i] == null) continue;
						if (getThreads(DownloadTask.this)[i].isFinished()) {
							getThreads(DownloadTask.this)[i].interrupt();
							getThreads(DownloadTask.this)[i] = null;
						} else if (getThreads(DownloadTask.this)[i].isLengthUnknown()) {
							// A worker that got no 206 reply or failed marks itself with -1, and
							// the whole task pauses; a later start2 restarts that block from its
							// first byte.
							DownloadTask.this.pause();
							return;
						} else {
							residue += getThreads(DownloadTask.this)[i].getBlockLength() - getThreads(DownloadTask.this)[i].getDownLength();
						}
					}
					if (residue == 0) setState(DownloadTask.this, 1); // 已结束
					// Example: fileLength 1000 with 250 bytes left reports 0.75; once residue is 0
					// it reports 1.0 and the loop ends.
					if (getListener(DownloadTask.this) != null) getListener(DownloadTask.this).onProgress(1.0f - residue * 1.0f / getFileLength(DownloadTask.this));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static long fetchFileLength (String url) {
		long fileLength = 0;
		//模拟浏览器
		HttpURLConnection httpURLConnection = null;
		try {
			URL u = new URL(url);
			httpURLConnection = (HttpURLConnection) u.openConnection();
			httpURLConnection.setRequestMethod("HEAD");
			httpURLConnection.setRequestProperty("Referer", url);
			httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Mobile Safari/537.36");
			httpURLConnection.connect();

			// Only a 200 reply yields a length; any other code or an exception leaves 0, which
			// start2 treats as the end of the task.
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					fileLength = httpURLConnection.getContentLengthLong();
				else
					fileLength = httpURLConnection.getContentLength();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpURLConnection != null) httpURLConnection.disconnect();
		}
		return fileLength;
	}

	public void pause () {
		Timber.d("pause task");
		// Pausing an ended or already paused task does nothing; when the monitor calls this after
		// a block fails, it interrupts its own thread before returning.
		if (state == 1 || state == 2) return;
		state = 2; // 已暂停
		monitor.interrupt();
		for (Thread t : threads) {
			if (t == null) continue;
			t.interrupt();
			Timber.d("interrupt thread: %s", t);
		}
	}

	public void setListener (ProgressListener listener) {
		this.listener = listener;
	}

	public void start2 () {
		if (state == 1 || state == 4) return;
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				if (!file.createNewFile()) {
					this.state = 1; // 已结束
					return;
				}
			}
			// Sizes the local file to the current fileLength so each worker can seek to its block
			// offset and write in place.
			if (file.length() != fileLength) {
				RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
				randomAccessFile.setLength(fileLength);
				randomAccessFile.close();
			}
			boolean hasThreads = false;
			for (int i = 0; i < threadCount; i++) {
				if (threads[i] == null) continue;
				// A Thread cannot be started twice, so each unfinished worker is replaced by a
				// copy that carries its block and progress.
				threads[i] = (DownloadThread) threads[i].clone();
				Timber.d("resume thread: %s", threads[i]);
				threads[i].start();
				hasThreads = true;
			}
			if (hasThreads) {
				state = 4; // 下载中
				monitor = new DownloadMonitor();
				monitor.start();
				return;
			}

			fileLength = fetchFileLength(url);
			if (fileLength <= 0) {
				state = 1; // 已结束
				return;
			}

			long blockLength;
			// Rounds up so the blocks cover the whole file: 10 bytes over 3 threads gives blocks
			// of 4, with ranges 0-3, 4-7 and 8-11.
			if (fileLength % threadCount == 0) blockLength = fileLength / threadCount;
			else blockLength = fileLength / threadCount + 1;
			for (int i = 0; i < threadCount; i++) {
				threads[i] = new DownloadThread(url, file, i, blockLength, 0);
				threads[i].setPriority(7);
				threads[i].start();
			}
			state = 4; // 下载中
			monitor = new DownloadMonitor();
			monitor.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getState (DownloadTask downloadTask) {
		return downloadTask.state;
	}

	public static int setState (DownloadTask downloadTask, int state) {
		return downloadTask.state = state;
	}

	public static long getFileLength (DownloadTask downloadTask) {
		return downloadTask.fileLength;
	}

	public static int getThreadCount (DownloadTask downloadTask) {
		return downloadTask.threadCount;
	}

	public static DownloadThread[] getThreads (DownloadTask downloadTask) {
		return downloadTask.threads;
	}

	public static ProgressListener getListener (DownloadTask downloadTask) {
		return downloadTask.listener;
	}

}
