/*
 * Keeps a bookmarks HTML file under the storage path in step with the local bookmark store. sync()
 * compares the remote modified time with the last push time, pulls through the backup engine when
 * the remote copy is newer, then pushes a fresh export unless the pull failed. Every failure comes
 * back as a SyncError rather than an exception.
 */
package app.sync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.backup2.BookmarksBackup;
import app.backup2.ExportedFile;
import app.bookmark.BookmarkStore;
import app.sync.storage.SyncStorage;
import timber.log.Timber;

public class BookmarkSync  implements Sync {
    public final BookmarksBackup bookmarkEngine;
    public final SyncStorage store;

    public final String filePath;
    public final int accountId;

    public BookmarkSync(int accountId, BookmarkStore bookmarkStore, SyncStorage store) {
        this.accountId = accountId;
        this.store = store;
        filePath = store.getPath() + "bookmarks.html";
        bookmarkEngine = new BookmarksBackup(bookmarkStore);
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
        return push(true);
    }

    @Override
    public SyncError pullMerged() {
        return pull(0);
    }

    @Override
    public SyncError sync() {
        long remoteTime = remoteModifiedTime();
        long lastPushedTime = lastPushedTime();

        Timber.i("sync bookmarks, remote modified time: %d", remoteTime);
        Timber.i("sync bookmarks, last pushed time: %d", lastPushedTime);

        SyncError error = null;

        // Example: last push 0 and remote 500 pulls with strategy 0; last push 400 and remote 500
        // pulls with strategy 2; last push 600, or remote 0, skips the pull.
        if (lastPushedTime < remoteTime && remoteTime != 0) {
            // pull on:
            // 1. wasn't synced
            // 2. modified on remote
            error = pull(lastPushedTime == 0 ?
                    0 :
                    2);
        }

        // Push runs only when no pull ran or the pull succeeded; a remote time of 0, which
        // includes a failed lookup, makes the upload forced.
        if (error == null) {
            error = push(remoteTime == 0);
        }

        return error;
    }

    public final SyncError pull(int strategy) {
        Timber.i("pull bookmarks, strategy: %d", strategy);
        // Opening the remote stream inside the try means a failure to open it is caught and
        // reported the same way as a failed restore.
        try (InputStream is = store.openInputStream(filePath)) {
            bookmarkEngine.restore(new SyncSource(store, true, lastPushedTime()), strategy);
            Timber.i("restore bookmarks");
        } catch (Exception e) {
            Timber.e(e);
            // Strategy 1 reports an override failure; 0, 2 and any other value report a merge
            // failure.
            int errorCode = strategy == 1
                    ? SyncError.ERROR_CANNOT_PULL_OVERRIDE : SyncError.ERROR_CANNOT_PULL_MERGE;
            return new SyncError(errorCode, null, e);
        }
        return null;
    }

    public final SyncError push(boolean forced) {
        Timber.i("push bookmarks, forced: %s", forced);

        SyncSource src = new SyncSource(store, false, 0L);
        List<ExportedFile> entries = bookmarkEngine.export(src);

        // An empty export, or a first entry with no regular file, ends the push with no error and
        // no upload.
        if (entries.isEmpty()) {
            return null;
        }

        // html file
        File fp = entries.get(0).getFile();
        if (fp == null || !fp.isFile()) {
            return null;
        }

        String mime = "text/html";
        try {
            store.upload(filePath, fp, mime, forced);
        } catch (IOException e) {
            Timber.e(e);
            return new SyncError(SyncError.ERROR_CANNOT_PUSH, null, e);
        }

        return null;
    }

    /**
     * A failed lookup is logged and read as 0, which sync() treats as no remote file.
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
