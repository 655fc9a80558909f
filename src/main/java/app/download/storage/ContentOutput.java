/*
 * Writes download bytes to a content URI through a read-write descriptor obtained from the
 * ContentResolver, with writes buffered in memory. The buffered stream, the FileDescriptor and the
 * Os calls all share one file offset, so seek and setLength act on the same file the stream writes
 * to. Seeking, preallocating and reading free space rely on android.system.Os calls that exist
 * from Lollipop on.
 */
package app.download.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStatVfs;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContentOutput implements SeekableOutput {

    public final AssetFileDescriptor assetFileDescriptor;
    public final FileDescriptor fileDescriptor;
    public final BufferedOutputStream bufferedStream;

    public ContentOutput(ContentResolver contentResolver, Uri uri) throws FileNotFoundException{
        // The descriptor is opened in "rw" mode, and a null result becomes FileNotFoundException,
        // so a constructed instance always holds an open descriptor.
        assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "rw", null);
        if (assetFileDescriptor == null) {
            throw new FileNotFoundException("Unable to create stream");
        }
        fileDescriptor = assetFileDescriptor.getFileDescriptor();
        bufferedStream = new BufferedOutputStream(new FileOutputStream(fileDescriptor));
    }

    public static SeekableOutput open(ContentResolver contentResolver, Uri uri) throws FileNotFoundException{
        return new ContentOutput(contentResolver, uri);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final long getAvailableBytes(FileDescriptor fd) throws IOException {
        try {
            StructStatVfs stat = Os.fstatvfs(fd);
            // The result is usable blocks times block size, e.g. 1000 blocks of 4096 bytes give
            // 4,096,000. Any failure from fstatvfs is wrapped in IOException.
            return stat.f_bavail * stat.f_bsize; // available for non root / free for root
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int start, int count) throws IOException {
        bufferedStream.write(buffer, start, count);
    }

    @Override
    public void close() throws IOException {
        // The buffered stream is closed first, so its pending bytes reach the file before the
        // descriptor closes.
        bufferedStream.close();
        assetFileDescriptor.close();
    }

    @Override
    public void setLength(long length) throws IOException{
        // Below Lollipop the call does nothing and the file keeps its size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // not supported, ignore
        } else {
            try {
                long st_size = Os.fstat(fileDescriptor).st_size;
                // d is only the growth needed: growing a 100-byte file to 1000 bytes needs 900
                // free bytes, while shrinking gives a negative d that always passes the check.
                long d = length - st_size;
                if (getAvailableBytes(fileDescriptor) < d)
                    throw new IOException("write failed: ENOSPC(No space left on device)");
                Os.posix_fallocate(fileDescriptor, 0, length);
            } catch (Exception e) {
                // Any failure above, including the space check's own exception, lands here and the
                // length is set with ftruncate instead. Only a failure of ftruncate reaches the
                // caller as IOException.
                try {
                    // fall back to truncating the file to the requested length
                    Os.ftruncate(fileDescriptor, length);
                } catch (Exception e2) {
                    throw new IOException(e2);
                }
            }
        }
    }

    @Override
    public void flushAndSync() throws IOException{
        // Flushing before sync moves the buffered bytes to the descriptor, so the fsync covers
        // them.
        bufferedStream.flush();
        fileDescriptor.sync();
    }

    @Override
    public void seek(long pos) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            throw new UnsupportedOperationException();
        } else
            try {
                // This moves the shared descriptor offset. Bytes still held in bufferedStream are
                // written at the new position when flushed, so they have to be flushed first to
                // land where they were written.
                Os.lseek(fileDescriptor, pos, OsConstants.SEEK_SET);
            } catch (Exception e) {
                throw new IOException(e);
            }
    }

    @Override
    public long getLength() {
        // The length comes from the AssetFileDescriptor, not from Os.fstat as in setLength.
        return assetFileDescriptor.getLength();
    }
}
