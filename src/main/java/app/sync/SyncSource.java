/*
 * Supplies backup engines with temp files from sync storage, reporting one fixed modified time for
 * every name and always claiming to be available.
 */
package app.sync;

import java.io.File;
import java.io.IOException;

import app.backup2.FileSource;
import app.sync.storage.SyncStorage;
import timber.log.Timber;

public class SyncSource implements FileSource {

    public final SyncStorage store;
    public final boolean overwrite;
    public final long modifiedTime;

    public SyncSource(SyncStorage store, boolean overwrite) {
        this(store, overwrite, 0L);
    }

    public SyncSource(SyncStorage store, boolean overwrite, long modifiedTime) {
        this.store = store;
        this.overwrite = overwrite;
        this.modifiedTime = modifiedTime;
    }

    @Override
    public File resolve(String name) {
        // Only names starting with the bookmarks, settings or favorites file names resolve; other
        // names and storage IOExceptions give null, and the overwrite flag is passed on to
        // getTempFile.
        if (name.startsWith("bookmarks.html")
                || name.startsWith("settings.txt")
                || name.startsWith("favorites.txt")) {

            try {
                return store.getTempFile(store.getPath() + name, overwrite);
            } catch (IOException e) {
                Timber.e(e);
            }
        }
        return null;
    }

    @Override
    public long lastModified(String name) {
        return modifiedTime;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
