package app.sync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.backup2.ExportedFile;
import app.backup2.FavoritesBackup;
import app.history.HistoryStore;
import app.sync.storage.SyncStorage;
import logging.core.ErrorLogger;

/**
 * Syncs favorites through favorites.txt in the remote store.
 */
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
        ErrorLogger.info("push favorites");

        // Uploads are never forced here; sync clears the remote file first instead when it is
        // absent.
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
            store.upload(filePath, fp, mime, false);
        } catch (IOException e) {
            ErrorLogger.error(e);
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
        ErrorLogger.info("sync favorites, remote modified time: %d", remoteTime);
        ErrorLogger.info("sync favorites, last pushed time: %d", lastPushedTime);

        SyncError error = null;

        // Pulls only when the remote copy is newer than our last push; a remote time of 0 skips
        // the pull.
        if (lastPushedTime < remoteTime && remoteTime != 0) {
            // pull on:
            // 1. wasn't synced
            // 2. modified on remote
            error = pull(lastPushedTime == 0 ?
                    0 :
                    2);
        }

        if (error == null) {
            // With no readable remote time, the remote file is deleted before pushing; a delete
            // failure is logged and the push still runs.
            if (remoteTime == 0) {
                try {
                    store.delete(filePath, true);
                } catch (IOException ex) {
                    ErrorLogger.error(ex);
                }
            }
            // Runs only if the pull succeeded or was skipped, so a failed pull is returned without
            // pushing.
            error = pushForced();
        }

        return error;
    }

    public final SyncError pull(int strategy) {
        ErrorLogger.info("pull favorites, strategy: %d", strategy);

        try (InputStream is = store.openInputStream(filePath)) {
            favoritesEngine.restore(new SyncSource(store, true), strategy);
            ErrorLogger.info("override favorites");
        } catch (Exception e) {
            ErrorLogger.error(e);

            int errorCode = strategy == 1
                    ? SyncError.ERROR_CANNOT_PULL_OVERRIDE : SyncError.ERROR_CANNOT_PULL_MERGE;
            return new SyncError(errorCode, null, e);
        }

        return null;
    }

    public final long remoteModifiedTime() {
        try {
            return store.fetchRemoteModified(filePath);
        } catch (IOException e) {
            ErrorLogger.warn("Cannot get remote modified time for: %s", filePath);
        }
        return 0;
    }

}
