/*
 * Stores text under string ids as files in one directory, each file named by Md5.md5 of its id
 * through resolveFile. readOrDefault and writeText skip a null or empty id. A read falls back to
 * the default when the file is missing or is not a plain file. I/O errors are logged with Timber
 * and not thrown, so callers learn of a failed write only through later reads.
 */
package app.flags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

import app.config.AppConstants;
import app.net.util.Md5;
import app.net.util.UrlResourceLoader;

import timber.log.Timber;

public class TextFileStore {
    public final String path;

    /**
     * Adds a newline after every line, so a file without a trailing newline gains one and CRLF
     * endings become LF. A null, missing or directory file gives null.
     */
    public final String readText(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader(file));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
                sb.append("\n");
            }
            UrlResourceLoader.closeQuietly(br);
        } catch (Exception e) {
            // Whatever was read before the failure is still returned.
            Timber.e(e);
            UrlResourceLoader.closeQuietly(br);
        } catch (Throwable th) {
            UrlResourceLoader.closeQuietly(br);
            throw th;
        }
        return sb.toString();
    }

    public final void writeTextFile(File file, String content) {
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        // Gives up when there is no parent, when a plain file sits where the folder should be and
        // cannot be deleted, or when the folder is missing and mkdirs fails. A blocking file that
        // is deleted leads on to mkdirs.
        if (parent == null || ((parent.isFile() && !parent.delete()) || (!parent.exists() && !parent.mkdirs()))) {
            return;
        }
        OutputStreamWriter osw = null;
        try {
            // FileOutputStream opens without append, so any earlier content of the file is
            // replaced.
            OutputStreamWriter osw2 = new OutputStreamWriter(new FileOutputStream(file), AppConstants.utf8Charset);
            try {
                osw2.write(content);
                UrlResourceLoader.closeQuietly(osw2);
            } catch (Exception e) {
                osw = osw2;
                Timber.e(e);
                UrlResourceLoader.closeQuietly(osw);
            } catch (Throwable th) {
                osw = osw2;
                UrlResourceLoader.closeQuietly(osw);
                throw th;
            }
        } catch (Exception e2) {
            // Reached when opening the stream fails; osw is still null then.
            Timber.e(e2);
            UrlResourceLoader.closeQuietly(osw);
        }
    }

    public final File resolveFile(String key) {
        return new File(this.path, Md5.md5(key));
    }

    public TextFileStore(String path) {
        // The check runs in the constructor, so every store has a non-empty directory path before
        // resolveFile is used.
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path == null || path.isEmpty()");
        }
        this.path = path;
    }

    public String readOrDefault(String id, String defaultValue) {
        if (id == null || id.isEmpty()) {
            return defaultValue;
        }
        String result = readText(resolveFile(id));
        return result != null ? result : defaultValue;
    }

    public void writeText(String id, String content) {
        if (id == null || id.isEmpty()) {
            return;
        }
        writeTextFile(resolveFile(id), content);
    }
}
