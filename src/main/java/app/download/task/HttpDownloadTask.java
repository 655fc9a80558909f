/*
 * Downloads one byte range of an HTTP request into a seekable output file and reports progress.
 * call() resets the speed sample and may restart the range from zero. It then either reads a
 * connection already stored in the connection field or opens one through RedirectFetcher, whose
 * callback adds the request headers and passes 200 or 206 responses to handleResponse.
 * handleResponse checks Content-Length and opens the stream and output. readStream then copies
 * 4096-byte blocks to offset plus downloaded, while updateProgress keeps a smoothed speed in the
 * chunk's index and periodically syncs the file and notifies the listener.
 */
package app.download.task;

import android.os.SystemClock;

import download.task.Chunk;
import download.listener.DownloadListener;
import timber.log.Timber;
import download.net.RedirectFetcher;
import app.download.storage.NetworkStatus;
import app.download.storage.OutputFactory;
import app.download.storage.SeekableOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Map;

public class HttpDownloadTask implements PausableTask {
    public static final String TAG = "d";
    /**
     * Set by pause() and polled by isCancelled() before each read and before a response is
     * handled.
     */
    public boolean cancelled = false;
    public final Chunk progress;
    public final download.task.DownloadTask request;
    public final OutputFactory fileFactory;
    public final NetworkStatus networkChecker;
    public final DownloadListener listener;
    /**
     * When set before call(), this response is read instead of connecting, and the field is then
     * cleared so a later call() connects afresh.
     */
    public HttpURLConnection connection = null;
    /**
     * Bytes and time at the last save; updateProgress uses them to throttle flushAndSync and
     * listener callbacks.
     */
    public long lastSavedBytes = 0;
    public long lastSavedTime = 0;
    public long lastSampleTime;
    public long lastSampleBytes;

    public HttpDownloadTask(
            download.task.DownloadTask task,
            Chunk progress,
            OutputFactory fileFactory,
            NetworkStatus networkChecker,
            DownloadListener listener) {
        this.request = task;
        this.progress = progress;
        this.fileFactory = fileFactory;
        this.networkChecker = networkChecker;
        this.listener = listener;
    }

    @Override
    public void pause() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled || Thread.currentThread().isInterrupted();
    }

    public final void setHeaders(HttpURLConnection connection, boolean canResume) {
        String etag = null;

        // The stored ETag is never sent as-is; it becomes If-Match only when resuming. Referer
        // replaces any earlier value, while other headers are added alongside existing ones.
        if (request.getHeaders() != null && request.getHeaders().size() > 0) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if ("ETag".equalsIgnoreCase(header.getKey())) {
                    etag = header.getValue();
                } else if ("Referer".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                    connection.setRequestProperty("Referer", header.getValue());
                } else {
                    connection.addRequestProperty(header.getKey(), header.getValue());
                }
            }
        }

        // Identity encoding asks the server not to compress, so byte counts and range offsets
        // match the bytes written to the file.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Connection", "close");

        if (canResume && etag != null) {
            connection.addRequestProperty("If-Match", etag);
        }
        // A range is requested only when the chunk has a known length; for begin 0 and end 999 the
        // header is bytes=0-999.
        if (progress.getLength() > 0) {
            connection.addRequestProperty(
                    "Range",
                    "bytes=" + progress.getBegin() + "-" + progress.getEnd());
        }
    }

    @Override
    public ChunkResult call() {
        DownloadError failure;

        // A chunk with length 1000 and 1000 bytes downloaded is already complete and is reported
        // without any network access.
        if (progress.getLength() > 0 && progress.getDownloaded() == progress.getLength()) {
            return ChunkResult.success(progress);
        }

        // The index holds the speed in bytes per second, so it starts at zero and the first sample
        // is not averaged with an old one.
        progress.setIndex(0);
        // Unless the request's isFlagBit1 is set, earlier progress is dropped and the range is
        // downloaded again from its start.
        if (!request.isFlagBit1()) {
            progress.setDownloaded(0);
        }

        lastSavedTime = SystemClock.elapsedRealtime();
        lastSavedBytes = progress.getDownloaded();
        lastSampleTime = SystemClock.elapsedRealtime();
        lastSampleBytes = progress.getDownloaded();

        if (connection != null) {
            failure = handleResponse(connection);
            connection = null;
        } else {
            failure = connect();
        }

        if (failure != null) {
            return ChunkResult.failure(progress, failure);
        }
        return ChunkResult.success(progress);
    }

    public final DownloadError connect() {
        if (!networkChecker.isNetworkAvailable()) {
            return DownloadError.fromCode(32);
        }

        RedirectFetcher redirectFetcher;
        try {
            redirectFetcher = new RedirectFetcher(request.getUrl());
        } catch (MalformedURLException e) {
            return DownloadError.fromException(21, e);
        } catch (GeneralSecurityException e) {
            return DownloadError.fromException(22, e);
        }

        // The anonymous callback can only write to an effectively final holder. Its slot stays
        // null when no callback sets it, which call() treats as success.
        DownloadError[] errorHolder = new DownloadError[1];
        // Bytes already downloaded mark a resumed request, which adds If-Match and requires a
        // partial reply.
        boolean canResume = progress.getDownloaded() > 0;

        redirectFetcher.setCallback(new RedirectFetcher.RedirectCallback() {
            @Override
            public void onRedirect(String url, boolean clearCookies) {
            }

            @Override
            public void onConnecting(HttpURLConnection connection) {
                setHeaders(connection, canResume);
            }

            @Override
            public void onResponse(HttpURLConnection connection, int statusCode, String statusMessage) {
                // A 200 reply carries the whole resource rather than the requested range, so when
                // resuming it cannot be written at offset plus downloaded and fails with 24.
                if (statusCode == 200) {
                    if (canResume) {
                        Timber.tag(TAG).d("Can not resume");
                        errorHolder[0] = DownloadError.fromCode(24);
                    } else {
                        errorHolder[0] = handleResponse(connection);
                    }
                } else if (statusCode != 206) {
                    errorHolder[0] = DownloadError.fromHttpError(statusCode, statusMessage);
                } else {
                    errorHolder[0] = handleResponse(connection);
                }
            }

            @Override
            public void onTooManyRedirects() {
                errorHolder[0] = DownloadError.fromCode(25);
            }

            @Override
            public void onFailure(IOException exception) {
                Timber.tag(TAG).e(exception, exception.getMessage());
                // Interrupted reads map to 1, the same code used for cancellation, and unknown
                // hosts map to 21, the same code as a malformed URL.
                if (exception instanceof InterruptedIOException) {
                    errorHolder[0] = DownloadError.fromException(1, exception);
                } else if (exception instanceof UnknownHostException) {
                    errorHolder[0] = DownloadError.fromException(21, exception);
                } else {
                    errorHolder[0] = DownloadError.fromException(20, exception);
                }
            }
        });

        // The result is read right after run(), so it relies on the callbacks having fired within
        // that call.
        redirectFetcher.run();
        return errorHolder[0];
    }

    public final DownloadError handleResponse(HttpURLConnection connection) {
        if (isCancelled()) {
            return DownloadError.fromCode(1);
        }

        boolean hasLength = progress.getLength() > 0;
        boolean containsClose = "close".equalsIgnoreCase(connection.getHeaderField("Connection"));
        boolean containsChunked = "chunked".equalsIgnoreCase(connection.getHeaderField("Transfer-Encoding"));
        // Without a known range, a closing connection or chunked transfer, Content-Length is required
        boolean verifyLength = !(hasLength || containsClose || containsChunked);

        try {
            // A missing header makes parseLong throw, which fails only when verifyLength is set.
            // Example: with no known length and no close or chunked header, Content-Length 5000 at
            // offset 0 sets the chunk length to 5000, while the same reply at a nonzero offset
            // fails with 24.
            long contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
            // A known length of 1000 with a Content-Length of 1200 fails, since the reply is
            // larger than the range.
            if (progress.getLength() > 0 && contentLength > progress.getLength()) {
                return DownloadError.fromCode(24);
            }
            if (verifyLength && contentLength > 0 && progress.getOffset() == 0) {
                progress.setLength(contentLength);
            } else if (verifyLength) {
                Timber.tag(TAG).d("Can not get content length");
                return DownloadError.fromCode(24);
            }
        } catch (NumberFormatException e) {
            if (verifyLength) {
                Timber.tag(TAG).e(e, e.getMessage());
                return DownloadError.fromCode(24);
            }
        }

        InputStream inputStream = null;
        SeekableOutput file = null;
        try {
            try {
                // SocketTimeoutException is caught first because it is a subclass of IOException;
                // it maps to its own code, 23.
                inputStream = connection.getInputStream();
            } catch (SocketTimeoutException e) {
                Timber.tag(TAG).e(e, e.getMessage());
                return DownloadError.fromCode(23);
            } catch (IOException e) {
                Timber.tag(TAG).e(e, e.getMessage());
                return DownloadError.fromException(20, e);
            }
            try {
                file = fileFactory.create(request.getFileUriText());
            } catch (IOException | IllegalArgumentException e) {
                Timber.tag(TAG).e(e, e.getMessage());
                return DownloadError.fromException(12, e);
            }
            return readStream(inputStream, file);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public final DownloadError readStream(InputStream stream, SeekableOutput output) {
        int bytesRead;
        byte[] buffer = new byte[4096];

        try {
            // Writing resumes after the bytes already saved: offset 2048 with 100 bytes downloaded
            // seeks to position 2148.
            output.seek(progress.getOffset() + progress.getDownloaded());
        } catch (IOException e) {
            Timber.tag(TAG).e(e, e.getMessage());
            return DownloadError.fromCode(12);
        }

        // Cancellation is checked before every read, so a pause is seen between blocks, not during
        // a blocked read.
        while (!isCancelled()) {
            try {
                bytesRead = stream.read(buffer, 0, 4096);
            } catch (IOException e) {
                Timber.tag(TAG).e(e, e.getMessage());
                return DownloadError.fromException(20, e);
            }

            if (bytesRead != -1) {
                DownloadError error;
                try {
                    output.write(buffer, 0, bytesRead);
                    progress.setDownloaded(progress.getDownloaded() + bytesRead);
                    error = updateProgress(output, false);
                } catch (IOException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                    return DownloadError.fromException(12, e);
                }
                if (error != null) {
                    return error;
                }

                // The loop keeps reading while the length is unknown or not yet reached; end of
                // stream or a full range falls through to the final forced save.
                if (progress.getLength() <= 0 || progress.getDownloaded() < progress.getLength()) {
                    continue;
                }
            }

            try {
                updateProgress(output, true);
            } catch (IOException e) {
                Timber.tag(TAG).e(e, e.getMessage());
                return DownloadError.fromException(12, e);
            }

            // A difference of one byte is tolerated: with length 1000, 999 downloaded passes but
            // 998 fails with 31.
            if (progress.getLength() > 0 && Math.abs(progress.getDownloaded() - progress.getLength()) > 1) {
                return DownloadError.fromCode(31);
            }

            return null;
        }

        return DownloadError.fromCode(1);
    }

    /**
     * Always returns null; write failures surface as IOException from flushAndSync.
     */
    public final DownloadError updateProgress(SeekableOutput output, boolean force) throws IOException {
        long currentTime = SystemClock.elapsedRealtime();
        long bytes = progress.getDownloaded();
        long timeDelta = currentTime - lastSampleTime;

        if (timeDelta > 500) {
            long bytesDelta = bytes - lastSampleBytes;
            // Example: 60000 bytes over 600 ms give 100000 bytes per second; with a previous index
            // of 80000 the smoothed value is (100000 + 240000) / 4 = 85000.
            long speed = (bytesDelta * 1000) / timeDelta;
            // Smooth the speed with the previous sample
            if (progress.getIndex() != 0) {
                speed = (speed + (progress.getIndex() * 3)) / 4;
            }
            progress.setIndex(speed);
            lastSampleTime = currentTime;
            lastSampleBytes = bytes;
        }

        if (currentTime - lastSavedTime > 1000 || force) {
            // The file is synced only when bytes arrived since the last save, but the listener is
            // notified on every save.
            if (bytes != lastSavedBytes) {
                output.flushAndSync();
            }
            lastSavedBytes = bytes;
            lastSavedTime = currentTime;
            listener.onProgress(request, progress, progress.getDownloaded(), progress.getLength());
        }
        return null;
    }
}
