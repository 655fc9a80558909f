/*
 * Syncs a favorites text file under the storage path with favorites from the history store,
 * through a backup engine built with a null second argument. sync() pulls when the remote copy is
 * newer than the last push, then uploads a new export unless that pull failed; when no remote time
 * is known it first deletes the remote path.
 */
package app.sync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.backup2.ExportedFile;
import app.backup2.FavoritesBackup;
import app.history.HistoryStore;
import app.sync.storage.SyncStorage;
import timber.log.Timber;

public class FavoritesSync implements Sync {

    public final FavoritesBackup favoritesEngine;
    public final SyncStorage store;
    public final String filePath;
    public final int accountId;

    public FavoritesSync(int accountId, HistoryStore historyStore, SyncStorage store) {
        this.accountId = accountId;
        this.store = store;
        this.filePath = store.getPath() + "favorites.txt";
        this.favoritesEngine = new FavoritesBackup(historyStore, null);
    }

    @Override
    public long lastPushedTime() {
        return store.getLastSynced(filePath);
    }

    @Override
    public SyncError pullForced() {
        return pull(1);
    }

    @Override
    public SyncError pushForced() {
        Timber.i("push favorites");

        // Export goes through a SyncSource with overwrite false and modified time 0; an empty
        // export or a first entry that is not a regular file returns no error without uploading.
        SyncSource src = new SyncSource(store, false);
        List<ExportedFile> entries = favoritesEngine.export(src);
        if (entries.isEmpty()) {
            return null;
        }

        File fp = entries.get(0).getFile();
        if (fp == null || !fp.isFile()) {
            return null;
        }

        String mime = "text/html";
        try {
            // The upload is never forced here, including when sync() calls this method.
            store.upload(filePath, fp, mime, false);
        } catch (IOException e) {
            Timber.e(e);
            return new SyncError(SyncError.ERROR_CANNOT_PUSH, null, e);
        }

        return null;
    }

    @Override
    public SyncError pullMerged() {
        return pull(0);
    }

    @Override
    public SyncError sync() {
        long remoteTime = remoteModifiedTime();
        long lastPushedTime = lastPushedTime();
        Timber.i("sync favorites, remote modified time: %d", remoteTime);
        Timber.i("sync favorites, last pushed time: %d", lastPushedTime);

        SyncError error = null;

        // Example: last push 400 and remote 500 pulls with strategy 2, last push 0 and remote 500
        // with strategy 0, and remote 0 skips the pull.
        if (lastPushedTime < remoteTime && remoteTime != 0) {
            // pull on:
            // 1. wasn't synced
            // 2. modified on remote
            error = pull(lastPushedTime == 0 ?
                    0 :
                    2);
        }

        if (error == null) {
            if (remoteTime == 0) {
                // A failed delete is only logged, so the push below still runs.
                try {
                    store.delete(filePath, true);
                } catch (IOException ex) {
                    Timber.e(ex);
                }
            }
            error = pushForced();
        }

        return error;
    }

    public final SyncError pull(int strategy) {
        Timber.i("pull favorites, strategy: %d", strategy);

        try (InputStream is = store.openInputStream(filePath)) {
            // The source carries modified time 0 here, whereas the bookmark pull passes the last
            // push time.
            favoritesEngine.restore(new SyncSource(store, true), strategy);
            Timber.i("override favorites");
        } catch (Exception e) {
            Timber.e(e);

            // Strategy 1 maps to the override error, anything else to the merge error.
            int errorCode = strategy == 1
                    ? SyncError.ERROR_CANNOT_PULL_OVERRIDE : SyncError.ERROR_CANNOT_PULL_MERGE;
            return new SyncError(errorCode, null, e);
        }

        return null;
    }

    /**
     * A lookup failure returns 0, which sync() takes as a missing remote file and answers with
     * delete then push.
     */
    public final long remoteModifiedTime() {
        try {
            return store.fetchRemoteModified(filePath);
        } catch (IOException e) {
            Timber.w("Cannot get remote modified time for: %s", filePath);
        }
        return 0;
    }

}
