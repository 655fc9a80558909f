/*
 * Syncs a settings text file under the storage path with a SettingsBackup passed in by the caller.
 * sync() pulls when the remote copy is newer than the last push, then deletes the remote path if
 * no remote time is known and uploads a fresh export, skipping the upload when the pull failed.
 */
package app.sync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.backup2.ExportedFile;
import app.backup2.SettingsBackup;
import app.sync.storage.SyncStorage;
import timber.log.Timber;

public class SettingsSync implements Sync {

    public final SettingsBackup settingsEngine;
    public final SyncStorage store;
    public final String filePath;
    public final int accountId;

    public SettingsSync(int accountId, SyncStorage store, SettingsBackup settings) {
        this.accountId = accountId;
        this.store = store;
        this.filePath = store.getPath() + "settings.txt";
        this.settingsEngine = settings;
    }


    @Override
    public long lastPushedTime() {
        return store.getLastSynced(filePath);
    }

    @Override
    public SyncError pullForced() {
        // true becomes restore strategy 1 in pull(); pullMerged passes false, which becomes 0.
        return pull(true);
    }

    @Override
    public SyncError pushForced() {
        Timber.i("push settings");

        SyncSource src = new SyncSource(store, false);
        List<ExportedFile> entries = settingsEngine.export(src);
        if (entries.isEmpty()) {
            return null;
        }

        File fp = entries.get(0).getFile();
        if (fp == null || !fp.isFile()) {
            return null;
        }

        String mime = "text/plain";
        try {
            Timber.i("upload settings.txt");
            // Uploaded as plain text and never forced; an empty export or missing file has already
            // returned null without uploading.
            store.upload(filePath, fp, mime, false);
        } catch (IOException e) {
            Timber.e(e);
            return new SyncError(SyncError.ERROR_CANNOT_PUSH, null, e);
        }

        return null;
    }

    @Override
    public SyncError pullMerged() {
        return pull(false);
    }

    @Override
    public SyncError sync() {
        long remoteTime = remoteModifiedTime();
        long lastPushedTime = lastPushedTime();
        Timber.i("sync settings, remote modified time: %d", remoteTime);
        Timber.i("sync settings, last pushed time: %d", lastPushedTime);


        SyncError error = null;

        // Both cases named below take the same merged pull, e.g. last push 0 or 400 with remote
        // 500 both call pull(false).
        if (lastPushedTime < remoteTime && remoteTime != 0) {
            // pull on:
            // 1. wasn't synced
            // 2. modified on remote
            error = pull(false);
        }

        if (error == null) {
            if (remoteTime == 0) {
                // Delete failures are only logged; pushForced() still runs afterwards.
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

    public final SyncError pull(boolean resetLocalSettings) {
        Timber.i("pull settings, ignore local data: %s", resetLocalSettings);

        // Any exception, from opening the remote stream or from restore, becomes a SyncError:
        // override when resetLocalSettings is true, merge otherwise.
        try (InputStream is = store.openInputStream(filePath)) {
            settingsEngine.restore(new SyncSource(store, true), resetLocalSettings ? 1 : 0);
            Timber.i("override settings");
        } catch (Exception e) {
            Timber.e(e);
            return new SyncError(resetLocalSettings ? SyncError.ERROR_CANNOT_PULL_OVERRIDE : SyncError.ERROR_CANNOT_PULL_MERGE,
                    null, e);
        }

        return null;
    }

    /**
     * A failed lookup is logged and gives 0, which sync() handles as no remote copy.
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
