/*
 * Pairs an exported file with a display name, which defaults to the file's own name when none is
 * given.
 */
package app.backup2;

import java.io.File;

public class ExportedFile {

    public File file;
    public String name;

    public ExportedFile(File file) {
        this.file = file;
        this.name = file.getName();
    }

    public ExportedFile(File file, String name) {
        this.file = file;
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }
}
