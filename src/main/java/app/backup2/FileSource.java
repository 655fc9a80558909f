/*
 * Resolves backup file names to files and reports their modification times.
 */
package app.backup2;

import java.io.File;

public interface FileSource {
    boolean isAvailable();
    File resolve(String relativePath);
    long lastModified(String relativePath);
}
