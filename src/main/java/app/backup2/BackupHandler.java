/*
 * Contract for one backup section: export files, then restore them.
 */
package app.backup2;

import java.util.List;

public interface BackupHandler {
    List<ExportedFile> export(FileSource fileSource);
    void restore(FileSource fileSource, int replaceMode);
}
