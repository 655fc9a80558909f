/*
 * Writes download bytes to a local file through a RandomAccessFile opened read-write, with a
 * BufferedOutputStream on the same descriptor. Both share one file offset, so seek and setLength
 * act on the file the stream writes to, but buffered bytes go wherever the offset sits at the
 * moment they are flushed.
 */
package app.download.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileOutput implements SeekableOutput {

    public final RandomAccessFile randomAccessFile;
    public final FileDescriptor fileDescriptor;
    public final BufferedOutputStream bufferedStream;

    public FileOutput(File file) throws IOException{
        // Mode "rw" creates the file if it is missing and keeps any existing content rather than
        // truncating it.
        randomAccessFile = new RandomAccessFile(file, "rw");
        fileDescriptor = randomAccessFile.getFD();
        bufferedStream = new BufferedOutputStream(new FileOutputStream(randomAccessFile.getFD()));
    }

    public static SeekableOutput open(File file) throws IOException{
        return new FileOutput(file);
    }

    @Override
    public void write(byte[] buffer, int start, int count) throws IOException {
        bufferedStream.write(buffer, start, count);
    }

    @Override
    public void close() throws IOException {
        // Closing the buffer first flushes its bytes before the RandomAccessFile releases the
        // descriptor.
        bufferedStream.close();
        randomAccessFile.close();
    }

    @Override
    public void setLength(long length) throws IOException{
        randomAccessFile.setLength(length);
    }

    @Override
    public void flushAndSync() throws IOException{
        bufferedStream.flush();
        fileDescriptor.sync();
    }

    @Override
    public void seek(long pos) throws IOException {
        randomAccessFile.seek(pos);
    }

    @Override
    public long getLength() throws IOException {
        return randomAccessFile.length();
    }
}
