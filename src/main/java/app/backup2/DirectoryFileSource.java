/*
 * Maps relative backup names onto files in one fixed directory. lastModified reports 0 for a
 * missing file, and isAvailable always returns false.
 */
package app.backup2;

import java.io.File;

public class DirectoryFileSource implements FileSource {

    public final File directory;

    public DirectoryFileSource(File directory) {
        this.directory = directory;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public File resolve(String relativePath) {
        return new File(directory, relativePath);
    }

    @Override
    public long lastModified(String relativePath) {
        File f = resolve(relativePath);
        if (f == null || !f.exists()) return 0;
        return f.lastModified();
    }
}
