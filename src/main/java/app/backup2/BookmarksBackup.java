/*
 * Saves bookmarks and their folders to "bookmarks.html" through BookmarkIo and restores them
 * later. replaceMode picks one of three behaviours: 1 always overwrites, 2 decides by comparing
 * item counts, and any other value merges. In mode 2 with a known file time, current items updated
 * at or after the backup file's time are kept with their folder chains. The store is then cleared,
 * the backup inserted, and the kept items re-inserted afterwards.
 */
package app.backup2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.flags.OptionFlags;
import app.util2.BookmarkIo;
import androidx.core.util.Pair;
import timber.log.Timber;

public class BookmarksBackup implements BackupHandler {

    public final BookmarkStore bookmarks;
    
    public BookmarksBackup(BookmarkStore bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public List<ExportedFile> export(FileSource fileSource) {
        File filename = fileSource.resolve("bookmarks.html");
        // A source that cannot map the path yields null, and nothing is exported.
        if (filename == null) return Collections.emptyList();

        Pair<List<BookmarkFolder>, List<BookmarkItem>> bookmarkMap =
                Pair.create(bookmarks.getAllFolders(), bookmarks.getAllItems());

        if (bookmarkMap.first.isEmpty() && bookmarkMap.second.isEmpty()) {
            return Collections.emptyList();
        }

        List<ExportedFile> result = new ArrayList<>();

        try (OutputStream os = new FileOutputStream(filename)) {
            int count = BookmarkIo.writeBookmarks(os, bookmarkMap);
            // A file written with zero entries stays on disk but is not reported as exported.
            if (count > 0) {
                result.add(new ExportedFile(filename));
            }
        } catch (IOException e) {
            Timber.w(e);
        }

        return result;
    }

    @Override
    public void restore(FileSource fileSource, int replaceMode) {
        File filename = fileSource.resolve("bookmarks.html");
        if (filename == null || !filename.isFile()) return;

        final String backupFile = "bookmarks.html";

        try (InputStream is = new FileInputStream(filename)) {
            Pair<List<BookmarkFolder>, List<BookmarkItem>> newFavicons =
                    BookmarkIo.readBookmarks(is);
            // A missing or empty backup leaves the current bookmarks untouched and skips the flag
            // below.
            if (newFavicons == null ||
                    (newFavicons.first.size() <= 0 && newFavicons.second.size() <= 0)) {
                return;
            }

            boolean isOverwrite = replaceMode == 1;
            if (!isOverwrite) {
                if (replaceMode == 2) {
                    int currentBookmarkCount = bookmarks.getAllItems().size();
                    // Example with 10 current items: a backup of 6 overwrites, since 4 < 5. A
                    // backup of 4 merges, since 6 < 5 fails. Integer division matters at small
                    // counts: 3 current and 2 new gives 1 < 1, so the backup merges.
                    int newFaviconCount = newFavicons.second.size();
                    // overwrite if the backup has more items than the current list,
                    // or falls short of it by less than half
                    isOverwrite = newFaviconCount > currentBookmarkCount || (
                            currentBookmarkCount - newFaviconCount
                                    < currentBookmarkCount / 2);
                }
            }

            Pair<List<BookmarkFolder>, List<BookmarkItem>> keptBookmarks = null;

            // lastModified is in milliseconds and is divided by 1000 to compare with getUpdatedAt.
            // A result of 0 means the time is unknown and turns off keeping.
            long backupTimestamp = fileSource.lastModified(backupFile) / 1000;
            if (replaceMode == 2 &&
                    isOverwrite && backupTimestamp != 0) {
                List<BookmarkItem> currentBookmarks = bookmarks.getAllItems();
                // Walks backwards so remove(i) never shifts an index still to be visited. It
                // removes items from the list getAllItems returned.
                for (int i = currentBookmarks.size() - 1; i >= 0; i--) {
                    BookmarkItem bookmarkItem = currentBookmarks.get(i);
                    if (bookmarkItem.getUpdatedAt() < backupTimestamp) {
                        // remove old bookmark items
                        currentBookmarks.remove(i);
                    }
                }

                // Each kept item's folder chain is followed up to an empty or null parent id, or
                // to a folder the store cannot find. A folder shared by several items is added
                // once per item.
                List<BookmarkFolder> folders = new ArrayList<>();
                for (BookmarkItem bookmarkItem : currentBookmarks) {
                    // read its folders
                    String folderId = bookmarkItem.getFolderId();
                    while (folderId != null && !"".equals(folderId)) {
                        BookmarkFolder folder = bookmarks.getFolder(folderId);
                        if (folder == null) break;
                        folders.add(folder);
                        folderId = folder.getParentFolderId();
                    }
                }

                // Kept items are re-applied only if at least one item is newer than the backup.
                if (!currentBookmarks.isEmpty()) {
                    keptBookmarks = new Pair<>(folders, currentBookmarks);
                }
            }

            // Without overwrite, the backup is merged into the existing bookmarks by replaceAll
            // alone.
            if (isOverwrite) {
                bookmarks.clearAll();
                bookmarks.reset();
            }

            bookmarks.replaceAll(newFavicons);

            // Kept items are written after the backup, so theirs is the last write.
            if (keptBookmarks != null) {
                bookmarks.replaceAll(keptBookmarks);
            }

            // Reached only when the backup held entries and no IOException occurred.
            OptionFlags.getInstance().setUnderlined(true);
        } catch (IOException e) {
            Timber.w(e);
        }
    }
}
