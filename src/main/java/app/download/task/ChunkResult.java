/*
 * Carries the outcome of one chunk download: the chunk it covers, a result code where 1 means
 * success and 2 failure, and an optional DownloadError. runChunkDownloads reads isFailed and the
 * error to decide whether to requeue the chunk or stop.
 */
package app.download.task;

import download.task.Chunk;

/**
 * The result of one {@link HttpDownloadTask}.
 */
public class ChunkResult {

    public final int resultCode;
    public final Chunk chunk;
    public final DownloadError error;

    public ChunkResult(Chunk chunk, int resultCode) {
        this(chunk, resultCode, null);
    }

    public ChunkResult(Chunk chunk, int resultCode, DownloadError error) {
        this.chunk = chunk;
        this.resultCode = resultCode;
        this.error = error;
    }

    public static ChunkResult failure(Chunk chunk, DownloadError error) {
        // Code 2 is the only value isFailed treats as a failure; success results carry a null
        // error.
        return new ChunkResult(chunk, 2, error);
    }

    public static ChunkResult success(Chunk chunk) {
        return new ChunkResult(chunk, 1);
    }

    public Chunk getChunk() {
        return chunk;
    }

    public DownloadError getError() {
        return error;
    }

    public boolean isFailed() {
        return resultCode == 2;
    }

    @Override
    public String toString() {
        return "DownloadChunkResult{" +
            "code=" + resultCode +
            ", error=" + error +
            '}';
    }

}
