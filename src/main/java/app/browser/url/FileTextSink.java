/*
 * Appends text to a file through a buffered writer that is opened lazily and can restart the file
 * empty. write opens the file in append mode on the first non-empty text and keeps the writer open
 * across calls. overwrite closes any open writer, reopens the file with truncation and then goes
 * through write. close flushes and releases the writer, so the next write reopens in append mode.
 */
package app.browser.url;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public final class FileTextSink implements TextSink {
    public final String filePath;
    /**
     * Null until the first non-empty write or an overwrite. Output is buffered, so text may not
     * reach the file until close flushes it.
     */
    public Writer writer;

    public FileTextSink(String filePath) {
        this.filePath = filePath;
    }

    @Override // app.browser.url.TextSink
    public WriteResult write(String content) {
        try {
            // Null or empty text returns the empty result without opening or creating the file.
            if (content == null || content.length() == 0) {
                return WriteResult.Companion.getEmpty();
            }
            if (this.writer == null) {
                this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.filePath), true)));
            }
            try {
                Writer writer = this.writer;
                if (writer != null) {
                    writer.write(content);
                }
                return WriteResult.Companion.getEmpty();
            } catch (IOException e) {
                return new WriteResult(1001, "File write error: " + e.getMessage());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // app.browser.url.TextSink
    public WriteResult overwrite(String content) {
        try {
            close();
            // Opening with false truncates the file at once, so overwrite with null or empty
            // content still leaves the file empty; the write call below then reuses this writer.
            this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.filePath), false)));
            return write(content);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // app.browser.url.TextSink
    public void close() {
        if (this.writer == null) {
            return;
        }
        try {
            Writer writer = this.writer;
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException ignored) {
        }
        try {
            Writer writer2 = this.writer;
            if (writer2 != null) {
                writer2.close();
            }
            // Cleared only when close succeeds; if close throws, the old writer stays referenced
            // and later writes go to it.
            this.writer = null;
        } catch (IOException ignored) {
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
