package app.filter.rule.core.file;

import java.io.File;

import app.net.util.UrlResourceLoader;
import app.util2.FileUtils2;

/**
 * A filter text file (the custom filters).
 */
public class FileFilterSource {
    public final String path;

    public FileFilterSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The text, "" when there is no file. */
    public String read() {
        File file = new File(path);
        // Only a regular file is read. A missing file, a directory or a failed read all give "".
        String text = file.isFile() ? UrlResourceLoader.readFileText(file) : null;
        return text == null ? "" : text;
    }

    /**
     * True when the text was written.
     */
    public boolean write(String text) {
        return FileUtils2.writeFileText(new File(path), text);
    }
}
