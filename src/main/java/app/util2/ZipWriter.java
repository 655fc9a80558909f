/*
 * Writes files and directory trees as entries into a zip on the given output stream. start must be
 * called before addEntry, and checkStream enforces this. addEntry normalises the entry path and
 * hands off to writeEntry, which recurses through directories. close closes the buffered stream,
 * the zip stream and the underlying stream, in that order.
 */
package app.util2;

import app.net.util.UrlResourceLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

public class ZipWriter implements Closeable {
    public final OutputStream output;
    public ZipOutputStream zipStream = null;
    public BufferedOutputStream bufferedStream = null;

    public ZipWriter(OutputStream stream) {
        output = stream;
    }

    public void start() {
        zipStream       = new ZipOutputStream(output);
        bufferedStream  = new BufferedOutputStream(zipStream);
    }

    /**
     * Throws FileNotFoundException for a missing file. An empty path falls back to the file's own
     * name, and one trailing '/' is dropped so children join as "path/child". For example, path
     * "docs/" for a directory holding a.txt gives the entry "docs/a.txt".
     */
    public void addEntry(File file, String path) throws IOException {
        checkStream();
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath() + " does not exist");
        }

        if (path == null || path.isEmpty()) {
            path = file.getName();
        } else if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }

        writeEntry(zipStream, file, path, bufferedStream);
    }

    @Override
    public void close() throws IOException {
        // Closing bufferedStream first pushes its pending bytes into the zip before the zip stream
        // finishes the archive.
        if (bufferedStream != null) {
            bufferedStream.close();
        }

        if (zipStream != null) {
            zipStream.close();
        }

        if (output != null) {
            output.close();
        }
    }

    /**
     * A directory with children recurses. An empty directory becomes a single "path/" entry, and
     * one whose listFiles returns null adds nothing. File bytes are written through
     * bufferedOutputStream, which wraps zipStream.
     */
    public final void writeEntry(ZipOutputStream zipStream, File file, String path, BufferedOutputStream bufferedOutputStream) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            } else if (children.length == 0) {
                zipStream.putNextEntry(new ZipEntry(path + "/"));
                zipStream.closeEntry();
                return;
            }

            for (File child : children) {
                writeEntry(zipStream, child, path + "/" + child.getName(), bufferedOutputStream);
            }
        } else {
            Timber.d("add file %s to %s", file.getAbsolutePath(), path);
            BufferedInputStream bufferedInputStream = null;
            FileInputStream fileInputStream = null;
            try {
                zipStream.putNextEntry(new ZipEntry(path));

                fileInputStream = new FileInputStream(file);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                byte[] buffer = new byte[4096];
                int size;
                while ((size = bufferedInputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, size);
                }

                // The flush must come before closeEntry. Otherwise buffered bytes of this file
                // could land in the next entry.
                bufferedOutputStream.flush();
                zipStream.closeEntry();
            } finally {
                UrlResourceLoader.closeQuietly(bufferedInputStream);
                UrlResourceLoader.closeQuietly(fileInputStream);
            }
        }
    }

    public final void checkStream() {
        if (zipStream == null) {
            throw new IllegalStateException("zipStream is not initaliezed");
        }
    }
}
