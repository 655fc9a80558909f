/*
 * A Timber tree that formats each log call at or above minPriority into one text line and appends
 * it to filePath without blocking the caller. log hands the line to enqueueLine, which buffers it
 * in pendingLines and reschedules flushPendingLines on the main looper. The flush moves the buffer
 * out under its lock and passes the batch to a single-thread executor that writes it.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * A logger that writes formatted log only into file
 */
@SuppressLint("LogNotTimber")
public class AsyncFileLogger extends Timber.Tree {
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * With a single worker, file appends never overlap and batches land in the order they were
	 * flushed.
	 */
	public final Executor writeExecutor = Executors.newSingleThreadExecutor();
	public final List<String> pendingLines = new ArrayList<>();

	public final int minPriority;
	public final String filePath;

	public AsyncFileLogger(String filePath, int minPriority) {
		this.filePath = filePath;
		this.minPriority = minPriority;
	}

	public final String priorityLabel(int priority) {
		switch (priority) {
		case Log.DEBUG:
			return "D";
		case Log.WARN:
			return "W";
		case Log.VERBOSE:
			return "V";
		case Log.INFO:
			return "I";
		case Log.ASSERT:
			return "WTF";
		case Log.ERROR:
			return "E";
		default: // unknown
			return "D"; // default to debug
		}
	}

	public final String formatLine(int priority, String tag, String data) {
		StringBuilder sb = new StringBuilder();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// Lines look like "[<timestamp>] W/tag(<thread>): message"; a null tag becomes empty,
		// giving "W/(<thread>)".
		sb.append('[').append(timestamp).append(']').append(' ');
		String label = priorityLabel(priority);
		sb.append(label).append('/').append(tag == null ? "" : tag).append('(').append(Thread.currentThread()).append(')').append(": ");
		sb.append(data);
		return sb.toString();
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public void log(int priority, String tag, String msg, Throwable throwable) {
		if (priority < minPriority) return;
		String str = formatLine(priority, tag, msg);
		enqueueLine(str);
	}

	/**
	 * Called from the logging thread; the list is guarded by its own lock. Each new line cancels the pending flush and
	 * reschedules it 300ms later, so a steady stream of lines keeps postponing the write.
	 */
	public final void enqueueLine(String line) {
		if (line == null) return;
		synchronized (pendingLines) {
			pendingLines.add(line);
		}
		// Passing null removes everything queued on this handler; in this class only flush
		// callbacks are posted to it.
		mainHandler.removeCallbacksAndMessages(null);
		mainHandler.postDelayed(this::flushPendingLines, 300L);
	}

	public final void flushPendingLines() {
		final List<String> lines;
		synchronized (pendingLines) {
			// Copying and clearing under the same lock means lines added during a write wait for
			// the next flush, and no line is written twice.
			lines = new ArrayList<>(pendingLines);
			pendingLines.clear();
		}
		writeExecutor.execute(() -> writeLinesToFile(lines));
	}

	private void writeLinesToFile(List<String> lines) {
		// append to the existing file
		try (FileWriter writer = new FileWriter(filePath, true)) {
			for (String line : lines) {
				writer.append(line);
				writer.append('\n');
			}
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
