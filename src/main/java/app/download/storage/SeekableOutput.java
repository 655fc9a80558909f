/*
 * Random-access sink a download writes into, supporting buffered writes, resizing, seeking,
 * syncing to disk and reading the length.
 */
package app.download.storage;

import java.io.IOException;

public interface SeekableOutput {
    void write(byte[] buffer, int start, int count) throws IOException;
    void close() throws IOException;
    void setLength(long length) throws IOException;
    void flushAndSync() throws IOException;
    void seek(long pos) throws IOException;
    long getLength() throws IOException;
}
