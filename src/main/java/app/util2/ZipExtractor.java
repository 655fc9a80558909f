/*
 * Wraps an input stream of zip data; extract unpacks it into a directory, creating directories for
 * directory entries and for the parents of file entries. Entries whose canonical path falls
 * outside the destination are skipped without any error. close closes the wrapped stream.
 */
package app.util2;

import app.net.util.UrlResourceLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor implements Closeable {
    public final InputStream input;

    public ZipExtractor(InputStream stream) {
        input = stream;
    }

    public void extract(File destDir) throws IOException {
        extractTo(input, destDir);
    }

    public final void extractTo(InputStream inputStream, File destDir) throws IOException {
        ZipInputStream zipStream = null;
        BufferedInputStream bufferedStream = null;
        try {
            zipStream = new ZipInputStream(inputStream);
            FileOutputStream fileOutputStream;
            BufferedOutputStream bufferedOutputStream;

            // Reads on bufferedStream stop at each entry's end, because ZipInputStream reports end
            // of input there. By then the buffer is drained, so no bytes carry over into the next
            // entry.
            bufferedStream = new BufferedInputStream(zipStream);
            // Entries must resolve inside the destination directory
            String canonicalPath = destDir.getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                File targetPath  = new File(destDir, entryName);
                if (!targetPath.getCanonicalPath().startsWith(canonicalPath)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    targetPath.mkdirs();
                } else {
                    //创建父目录，创建文件
                    if (targetPath.getParentFile() != null) {
                        targetPath.getParentFile().mkdirs();
                    }
                    // createNewFile leaves an existing file in place, and the FileOutputStream
                    // below then truncates it.
                    targetPath.createNewFile();

                    fileOutputStream = new FileOutputStream(targetPath);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    byte[] buffer = new byte[4096];
                    int size;
                    while ((size = bufferedStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, size);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    fileOutputStream.close();
                }
            }
        } finally {
            UrlResourceLoader.closeQuietly(bufferedStream);
            UrlResourceLoader.closeQuietly(zipStream);
        }
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
