/*
 * Runs one HTTP download as a Callable on the shared executor. When flagBit2 is unset, call first
 * probes the URL over one connection, trying Referer and User-Agent pairs and reading the response
 * headers to set the size, resumability (flagBit1), chunk count and MIME type. It then loads or
 * generates byte-range chunks, sizes the output file and runs one HttpDownloadTask per chunk, in
 * rounds with a shrinking connection limit and a retry budget. A failed multi-chunk run can fall
 * back once to a single connection. Progress goes out through updateStatus.
 */
package app.download.task;

import app.download.core.DownloadExecutors;
import app.download.db.ChunkDatabase;
import download.task.Chunk;
import download.task.StatusCodes;
import download.listener.DownloadListener;
import timber.log.Timber;
import download.net.RedirectFetcher;
import app.download.storage.NetworkStatus;
import app.download.storage.OutputFactory;
import app.download.storage.SeekableOutput;
import app.download.util.DownloadUtils;
import app.download.util.MimeTypes;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HttpDownloadTask2 implements DownloadTask {
    public static final String TAG = "e";
    public final ChunkDatabase taskStore;
    public final DownloadListener statusListener;
    public final download.task.DownloadTask taskInfo;
    public final DownloadExecutors executors;
    public final OutputFactory fileWriterFactory;
    public final NetworkStatus networkMonitor;
    /**
     * Set by cancel and read through isCancelled between and during phases.
     */
    public boolean cancelled = false;
    /**
     * Holds the chunk tasks submitted in the current round of runChunkDownloads; null outside that
     * method, which tells cancel that no chunk tasks are running.
     */
    public List<PausableTask> chunkTasks = null;

    public HttpDownloadTask2(DownloadExecutors executors, download.task.DownloadTask taskInfo, ChunkDatabase taskStore,
                             OutputFactory fileWriterFactory, NetworkStatus networkMonitor, DownloadListener statusListener) {
        this.executors = executors;
        this.taskInfo = taskInfo;
        this.taskStore = taskStore;
        this.fileWriterFactory = fileWriterFactory;
        this.networkMonitor = networkMonitor;
        this.statusListener = statusListener;
    }

    /**
     * While a chunk round is running, this pauses its tasks. Otherwise it reports status 80 at
     * once, unless the task already has a success or informational status.
     */
    @Override
    public void cancel() {
        cancelled = true;
        List<PausableTask> tasks = chunkTasks;
        if (tasks != null) {
            for (PausableTask t : tasks) {
                t.pause();
            }
        } else {
            // update status here if no threads
            if (!StatusCodes.isInformationalOrSuccess(taskInfo.getStatus())) {
                updateStatus(80);
            }
        }
    }

    /**
     * Copies the stored headers except Referer and User-Agent, which come only from the given
     * pair; a null for either leaves that header unset. Stored headers use addRequestProperty, so
     * repeated keys add values, while the pair uses setRequestProperty and replaces.
     */
    public final void applyRequestHeaders(HttpURLConnection conn, String referer, String ua) {
        Map<String, String> headers = taskInfo.getHeaders();
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if ("Referer".equalsIgnoreCase(entry.getKey()) || "User-Agent".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (referer != null) {
            conn.setRequestProperty("Referer", referer);
        }
        if (ua != null) {
            conn.setRequestProperty("User-Agent", ua);
        }
    }

    /**
     * Returns completed at once for a task already in an informational status. Status 91 marks the
     * probe and 92 the chunk phase. A final error maps code 1 to 80 and code 32 to 95; any other
     * code gives 200, with the message and throwable stored on the task. Success ends at 100.
     */
    @Override
    public TaskResult call() {
        if (StatusCodes.isInformational(taskInfo.getStatus())) {
            return TaskResult.completed();
        }
        DownloadError error = null;
        // check first response when we really didn't verify response yet
        if (!taskInfo.isFlagBit2()) {
            updateStatus(91);
            error = downloadSingleConnection();
        }
        // run chunks
        if (error == null) {
            updateStatus(92);
            error = startDownload();
            // retry with 1 thread if range failed or on client error
            if (error != null) {
                Timber.tag(TAG).d("retry with 1 thread");
                boolean retry = false;
                // Code 24 or HTTP 416 means a range request failed, so a resumable or split task
                // is retried once as one non-resumable chunk; for example, chunks 4 with a 416
                // becomes chunks 1 and flagBit1 false. Other 4xx codes only drop to one chunk when
                // more than one was used.
                if ((error.getCode() == 24 || error.getCode() == 416)
                        && (taskInfo.isFlagBit1() || taskInfo.getChunks() != 1)) {
                    // clear resumable flag and use 1 thread
                    taskInfo.setFlagBit1(false);
                    taskInfo.setChunks(1);
                    retry = true;
                } else if (error.getCode() >= 400 && error.getCode() < 500
                        && taskInfo.getChunks() != 1) {
                    // fall back to 1 thread
                    taskInfo.setChunks(1);
                    retry = true;
                }
                // re-download in 1 thread
                if (retry) {
                    // The old chunk rows are deleted so loadOrGenerateChunks builds the single
                    // chunk again from the new settings.
                    taskStore.deleteChunks(taskInfo.getId());
                    error = startDownload();
                }
            }
        }
        if (error != null) {
            int statusCode;
            if (error.getCode() == 1) {
                statusCode = 80;
            } else if (error.getCode() == 32) {
                statusCode = 95;
            } else {
                taskInfo.setMessage(error.getMessage());
                taskInfo.setError(error.getThrowable());
                statusCode = 200;
            }
            updateStatus(statusCode);
            return TaskResult.failed(error);
        }
        updateStatus(100);
        return TaskResult.completed();
    }

    /**
     * Runs chunk tasks in rounds. Each round submits up to maxConnection tasks, leaves the rest
     * for the next round and waits on every future in order. A failed chunk lowers both the retry
     * budget and the connection limit, never below one. A retryable error requeues a new
     * HttpDownloadTask for that chunk, while any other failure, or an exception from get, cancels
     * the remaining futures and ends the run. Returns null when every chunk finished, otherwise
     * the last error recorded.
     */
    public final DownloadError runChunkDownloads(download.task.DownloadTask task, List<Chunk> chunks) {
        List<PausableTask> threads = createChunkTasks(task, chunks);
        List<PausableTask> toBeRetried = new ArrayList<>();
        chunkTasks = new ArrayList<>();
        // Example: 4 chunks give a budget of 8 failures and 4 parallel connections; after two
        // failures in a round, the next round runs at most 2 at once.
        int maxRetry = threads.size() * 2;
        int maxConnection = threads.size();
        DownloadError error = null;
        while (threads.size() > 0 && maxRetry > 0) {
            if (isCancelled()) {
                return DownloadError.fromCode(1);
            }
            toBeRetried.clear();
            // Tasks past the limit wait for the next round and are queued after any chunks that
            // were requeued in this round.
            if (maxConnection < threads.size()) {
                toBeRetried.addAll(threads.subList(maxConnection, threads.size()));
            }
            Timber.tag(TAG).d("start downloading, max retry times: %d, max connection: %d", maxRetry, maxConnection);
            chunkTasks.clear();
            List<Future<ChunkResult>> futures = new ArrayList<>();
            for (int i = 0; i < maxConnection && i < threads.size(); i++) {
                chunkTasks.add(threads.get(i));
                futures.add(executors.getExecutor().submit((Callable<ChunkResult>) threads.get(i)));
            }
            if (futures.size() <= 0) {
                error = DownloadError.fromCode(30);
                break;
            }
            // Emptied so it can collect this round's requeued chunks.
            threads.clear();
            // Reset each round, so a later clean round discards an earlier retryable error.
            error = null;
            boolean cancel = false;
            // wait for all tasks to complete
            for (Future<ChunkResult> f : futures) {
                // After a fatal result, futures not yet waited on are cancelled with interruption
                // instead of awaited.
                if (cancel) {
                    f.cancel(true);
                    continue;
                }
                ChunkResult result = null;
                try {
                    // An exception here leaves result null, and the round then ends with an error.
                    result = f.get();
                } catch (Exception e) {
                    error = DownloadError.fromException(30, e);
                    cancel = true;
                }
                if (result != null && result.isFailed()) {
                    maxRetry--;
                    maxConnection--;
                    maxConnection = Math.max(1, maxConnection);
                    error = result.getError();
                    Timber.tag(TAG).d("chunk download error: %s", error);
                    if (result.getError() != null && result.getError().isRetryable()) {
                        // requeue the chunk for download
                        Timber.tag(TAG).d("retry chunk: %d-%d", result.getChunk().getTaskId(), result.getChunk().getId());
                        threads.add(
                                new HttpDownloadTask(task, result.getChunk(), fileWriterFactory, networkMonitor, statusListener));
                    } else {
                        // cancel all ongoing threads on fatal error
                        cancel = true;
                    }
                }
            }
            Timber.tag(TAG).d("canceling: %s", cancel);
            if (cancel) {
                break;
            }
            threads.addAll(toBeRetried);
            // retry non completed chunks after a short wait
            if (threads.isEmpty()) {
                break; // all tasks finished successfully
            }
            // When the budget is spent and chunks remain, the run fails; code 30 is used when no
            // error object was recorded.
            if (maxRetry <= 0) {
                if (error == null) {
                    error = DownloadError.fromCode(30);
                }
                break;
            }
            // Pauses briefly before the next round; an interrupt here counts as a user cancel
            // (code 1).
            try {
                TimeUnit.MILLISECONDS.sleep(300);
            } catch (InterruptedException e) {
                return DownloadError.fromCode(1);
            }
        }
        // Reset so that a later cancel reports status directly instead of pausing finished tasks.
        chunkTasks = null;
        return error;
    }

    /**
     * Download content with segmentation
     * @return {code:1} if cancelled, {code:>1} for other errors
     */
    public final DownloadError startDownload() {
        if (isCancelled()) {
            return DownloadError.fromCode(1);
        }
        // read chunk info from DB or generate it
        List<Chunk> chunks = loadOrGenerateChunks(taskInfo);
        // A null chunk list from the store is reported as a file write error (12).
        if (chunks == null) {
            return DownloadError.fromCode(12);
        }
        // check if the partially downloaded file matches the expected length
        DownloadError error = checkExistingFile();
        if (error != null) {
            return error;
        }
        return runChunkDownloads(taskInfo, chunks);
    }

    /**
     * Probes the URL over one connection, following redirects, and tries Referer/User-Agent pairs
     * until one response passes handleResponseHeaders, a hard failure stops the loop or the pairs
     * run out. Returns null on success, otherwise the error from the last attempt.
     */
    public final DownloadError downloadSingleConnection() {
        // deny instantly if no network is available
        if (!networkMonitor.isNetworkAvailable()) {
            return DownloadError.fromCode(32);
        }
        final String originalUrl = taskInfo.getUrl();
        final DownloadError[] result = new DownloadError[1];
        // try combinations of referer and user agent
        String referer = taskInfo.getReferer();
        // Indices count down from the end of the array, so a distinct stored referer is tried
        // first, then the URL itself, then none. Example: a referer equal to the URL gives {null,
        // referer}, and no referer gives {url, null}, which tries no referer first.
        String[] referers;
        if (referer != null && !referer.isEmpty()) {
            if (referer.equals(taskInfo.getUrl())) {
                referers = new String[] {null,
                        referer,
                };
            } else {
                referers = new String[] {null, taskInfo.getUrl(), referer,
                };
            }
        } else {
            referers = new String[] {taskInfo.getUrl(), null,
            };
        }
        String httpUserAgent = null;
        if (taskInfo.getHeaders() != null) {
            httpUserAgent = taskInfo.getHeaders().get("User-Agent");
        }

        // A stored User-Agent, when present, is tried first, then none.
        String[] userAgents = null;
        if (httpUserAgent == null) {
            userAgents = new String[]{null,
            };
        } else {
            userAgents = new String[]{null, httpUserAgent,
            };
        }
        // Current indices into referers and userAgents, starting at the last entries; callbacks
        // set both to -1 to end the loop.
        final int[] tries = { referers.length - 1, userAgents.length - 1};
        do {
            final String fReferer = referers[tries[0]];
            final String fUserAgent = userAgents[tries[1]];
            // Each attempt starts from the original URL, because onRedirect overwrites the task
            // URL.
            taskInfo.setUrl(originalUrl);
            RedirectFetcher fetcher = null;
            try {
                fetcher = new RedirectFetcher(taskInfo.getUrl());
            } catch (MalformedURLException e) {
                result[0] = DownloadError.fromException(21, e);
                break;
            } catch (GeneralSecurityException e) {
                result[0] = DownloadError.fromException(22, e);
                break;
            }
            fetcher.setRetryChunked(false);
            fetcher.setCallback(new RedirectFetcher.RedirectCallback() {
                @Override
                public void onTooManyRedirects() {
                    result[0] = DownloadError.fromCode(25);
                    // no more try, another pair gets the same redirects
                    tries[0] = -1;
                    tries[1] = -1;
                }

                @Override
                public void onRedirect(String newUrl, boolean permanent) {
                    taskInfo.setUrl(newUrl);
                }

                @Override
                public void onFailure(IOException e) {
                    // Every I/O failure stops further pairs; an interrupted read or a cancelled
                    // task is reported as code 1, which call maps to a stop.
                    int[] tr = tries;
                    if (!isCancelled() && !(e instanceof InterruptedIOException)) {
                        if (e instanceof UnknownHostException) {
                            result[0] = DownloadError.fromException(21, e);
                            // no more try for unknown host
                            tr[0] = -1;
                            tr[1] = -1;
                        } else {
                            result[0] = DownloadError.fromException(20, e);
                            // no more try, the connection itself failed
                            tr[0] = -1;
                            tr[1] = -1;
                        }
                    } else {
                        result[0] = DownloadError.fromException(1, e);
                        // no more try for canceled task
                        tr[0] = -1;
                        tr[1] = -1;
                    }
                }

                @Override
                public void onResponse(HttpURLConnection conn, int status, String message) {
                    // A response that arrives after cancel is reported as code 1 and ends the
                    // loop.
                    if (isCancelled()) {
                        result[0] = DownloadError.fromCode(1);
                        int[] tr = tries;
                        tr[0] = -1;
                        tr[1] = -1;
                        return;
                    }
                    int[] tr = tries;
                    // Steps to the next pair before judging the response: the referer index counts
                    // down, and when it wraps the user-agent index counts down and the referer
                    // index restarts. Example with 3 referers and 2 agents:
                    // (2,1),(1,1),(0,1),(2,0),(1,0),(0,0), then the loop ends.
                    tr[0]--;
                    if (tr[0] < 0) {
                        tr[1]--;
                        if (tr[1] >= 0) {
                            tr[0] = referers.length - 1;
                        }
                    }
                    // A 200 or 206 accepted by handleResponseHeaders ends the loop by setting the
                    // referer index to -1; other statuses record an HTTP error and the next pair
                    // is tried.
                    if (status == 200 || status == 206) { // ok, multi-part ok
                        if (handleResponseHeaders(conn, fReferer, fUserAgent)) {
                            tr[0] = -1; // success, no more try
                        } else {
                            // rejected content, an error unless another pair succeeds
                            result[0] = DownloadError.fromCode(20);
                        }
                    } else {
                        result[0] = DownloadError.fromHttpError(status, message);
                    }
                }

                @Override
                public void onConnecting(HttpURLConnection conn) {
                    // Clears the previous attempt's error before each connection, so a later
                    // success returns null.
                    result[0] = null;
                    applyRequestHeaders(conn, fReferer, fUserAgent);
                }
            });
            fetcher.run();
        } while (tries[0] >= 0 && tries[1] >= 0);
        return result[0];
    }

    /**
     * Builds an unsaved chunk; generateChunks passes length 0 for a single chunk of unknown
     * extent.
     */
    public final Chunk newChunk(long taskId, long offset, long length) {
        Chunk c = new Chunk();
        c.setTaskId(taskId);
        c.setOffset(offset);
        c.setLength(length);
        return c;
    }

    /**
     * Create download threads for all non-completed chunks
     * @return the list of PausableTask objects ready to be downloaded
     */
    public final List<PausableTask> createChunkTasks(download.task.DownloadTask task, List<Chunk> chunks) {
        int size = chunks.size();
        List<PausableTask> threads = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            Chunk ck = chunks.get(i);
            threads.add(new HttpDownloadTask(task, ck, fileWriterFactory, networkMonitor, statusListener));
        }
        return threads;
    }

    /**
     * Generate chunks for a specific download, do not save to database. Create
     * 1 chunk equaling whole file if the download can not be resumed, or create
     * 1 chunk if download is resumable but length is unknown, or create chunks
     * equaling to total threads.
     * @return chunk list
     */
    public final List<Chunk> generateChunks(download.task.DownloadTask task) {
        Timber.tag(TAG).d("generate chunks for task: %s", task.toString());
        List<Chunk> chunks = new ArrayList<>();
        // Example: 10,485,760 bytes in 3 chunks gives a size of 3,495,253 and ranges starting at
        // 0, 3,495,253 and 6,990,506. The last chunk runs to the total and takes the remainder,
        // 3,495,254 bytes.
        if (task.getTotalSize() <= 0 || !task.isFlagBit1()) {
            // for unknown length or non resumable task, always use 1 connection
            chunks.add(newChunk(task.getId(), 0, 0));
        } else {
            // create threads equaling to Chunk size
            long chunkSize = task.getTotalSize() / task.getChunks();
            for (int i = 0; i < task.getChunks(); ++i) {
                long beg = chunkSize * i, end;
                if (i == task.getChunks() - 1) {
                    end = task.getTotalSize();
                } else {
                    end = beg + chunkSize;
                }
                chunks.add(newChunk(task.getId(), beg, end - beg));
            }
        }
        return chunks;
    }

    /**
     * Stored chunks take precedence, so a resumed task keeps its ranges and progress. New chunks
     * are generated only when none are stored; after saving they are reloaded so the returned
     * objects are the stored rows, and the unsaved list is used if saving fails.
     */
    public final List<Chunk> loadOrGenerateChunks(download.task.DownloadTask task) {
        List<Chunk> chunks = taskStore.getChunks(task.getId());
        if (chunks == null || chunks.isEmpty()) {
            chunks = generateChunks(task);
            if (taskStore.insertChunks(chunks)) {
                chunks = taskStore.getChunks(task.getId()); // reload saved chunks
            }// else use generated chunks
        }
        return chunks;
    }

    /**
     * Check length of file if it matches progress saved in Chunk table
     * @return DownloadError if file not usable
     */
    public final DownloadError checkExistingFile() {
        // The expected length is the total size for resumable tasks and 0 otherwise.
        long len = 0;
        if (taskInfo.isFlagBit1()) {
            len = taskInfo.getTotalSize();
        }
        SeekableOutput output;
        try {
            output = fileWriterFactory.create(taskInfo.getFileUriText());
        } catch (IOException | IllegalArgumentException e) {
            return DownloadError.fromException(12, e);
        }
        try {
            // When the file length differs from the expected one, the file is resized to it; an
            // empty file also resets chunk progress in the store. Example: a resumable
            // 5,000,000-byte task with an empty file resets its chunks and sets the file to
            // 5,000,000 bytes.
            if (output.getLength() != len) {
                if (output.getLength() <= 0) {
                    // reset saved chunk progress
                    Timber.tag(TAG).d("reset chunks downloaded");
                    taskStore.resetChunks(taskInfo.getId());
                }
                output.setLength(len);
                output.flushAndSync();
            }
        } catch (IOException e) {
            // Resize failures are only logged, and the method still returns null, so the download
            // goes ahead.
            Timber.tag(TAG).d(e.toString());
        } finally {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Only real transitions reach the listener; calling with the current status does nothing.
     */
    public final void updateStatus(int code) {
        if (taskInfo.getStatus() == code) {
            return; // no update if not changed
        }
        int original = taskInfo.getStatus();
        taskInfo.setStatus(code);
        statusListener.onStatusChanged(taskInfo, original, code);
    }

    public final boolean isCancelled() {
        // Also true when the worker thread is interrupted, as Future.cancel(true) does.
        return cancelled || Thread.currentThread().isInterrupted();
    }

    /**
     * Handle response headers, set totalSize and headers which need to check
     * @return false if url is considered incorrect
     */
    public final boolean handleResponseHeaders(HttpURLConnection conn, String referer, String userAgent) {
        String mimeType = conn.getContentType();
        // Parameters after ';' are cut off and the type is lowercased; a type with no ';' keeps
        // its original case.
        int pos = mimeType == null ? -1 : mimeType.indexOf(';');
        if (pos > 0) {
            mimeType = mimeType.substring(0, pos).trim().toLowerCase(Locale.ROOT);
        }
        String detectedExtension = MimeTypes.getExtensionFromMimeType(mimeType);
        // For a missing or generic binary type, the extension of the guessed file name decides
        // both the extension and the MIME type.
        if (mimeType == null || mimeType.equals("application/octet-stream")) {
            String contentDisposition = conn.getHeaderField("Content-Disposition");
            String fileName = DownloadUtils.guessFileName(conn.getURL().toString(), contentDisposition, null);
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0) {
                detectedExtension = fileName.substring(dot + 1);
                mimeType = MimeTypes.getMimeTypeFromExtension(detectedExtension, mimeType);
            }
        }
        boolean isHtml = DownloadUtils.isHtmlContent(mimeType, detectedExtension);
        // The response is rejected when its HTML-ness differs from what the task expects, which
        // makes this pair fail.
        if (isHtml != ("text/html".equals(taskInfo.getMimeType()))) {
            return false; // mismatch between html and binary content
        }
        // With flagBit4 set and a different type, the name's extension is replaced by the detected
        // one, unless that is empty or "bin". Example: "video.tmp" with "mp4" becomes "video.mp4",
        // and "video" becomes "video.mp4".
        if (taskInfo.isFlagBit4() && mimeType != null && !mimeType.equalsIgnoreCase(taskInfo.getMimeType())) {
            String name = taskInfo.getName();
            if ("bin".equals(detectedExtension)) {
                // fall back to old name
            } else if (detectedExtension == null || detectedExtension.isEmpty()) {
                // fall back to old name
            } else {
                int dot = name.lastIndexOf('.');
                if (dot >= 0) {
                    name = name.substring(0, dot + 1)+detectedExtension;
                } else {
                    name = name+"."+detectedExtension;
                }
            }
            taskInfo.setName(name);
            taskInfo.setMimeType(mimeType); // update detected MIME type
        }
        // Any Transfer-Encoding header makes the length unknown (-1). Otherwise Content-Length is
        // parsed, and a missing or malformed value also gives -1.
        String contentLength = conn.getHeaderField("Transfer-Encoding");
        if (contentLength == null) {
            contentLength = conn.getHeaderField("Content-Length");
            try {
                taskInfo.setTotalSize(Long.parseLong(contentLength));
            } catch (NumberFormatException ignored) {
                taskInfo.setTotalSize(-1);
            }
        } else {
            // use chunked algorithm
            taskInfo.setTotalSize(-1);
        }
        // With no usable length, the total is taken from Content-Range.
        if (taskInfo.getTotalSize() == -1) {
            // use content range
            taskInfo.setTotalSize(DownloadUtils.parseContentRangeLength(conn.getHeaderField("Content-Range")));
        }
        // The task is resumable when the server advertises byte ranges or replied with a range.
        taskInfo.setFlagBit1("bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"))
                || conn.getHeaderField("Content-Range") != null);
        if (isHtml) {
            // html content: unknown length, not resumable
            taskInfo.setTotalSize(-1);
            taskInfo.setFlagBit1(false);
        }
        // remember ETag
        String etag = conn.getHeaderField("ETag");
        if (etag!=null && !etag.isEmpty()) taskInfo.setHeader("ETag", etag);
        // saved completed request header info for later reuse
        taskInfo.setHeader("Referer", referer);
        taskInfo.setHeader("User-Agent", userAgent);
        taskInfo.setFlagBit2(true);
        // Caps the chunk count so each chunk covers at least 1 MB. Example: 8 requested chunks for
        // a 3.5 MB file gives min(8, ceil(3.5)) = 4.
        if (taskInfo.getTotalSize() > 0 && taskInfo.isFlagBit1()) {
            final float chunkMinSize = (float)(1 << 20); // chunk min size 1 MB
            int chunks = Math.min(Math.max(1, taskInfo.getChunks()), Math.max(1, (int) Math.ceil(taskInfo.getTotalSize() / chunkMinSize)));
            taskInfo.setChunks(chunks);
        } else {
            // use 1 connection
            taskInfo.setChunks(1);
            taskInfo.setFlagBit1(false);
        }
        return true;
    }
}
