/*
 * Declares the bookmark operations offered to the rest of the program. CachedBookmarkStore
 * implements it over a BookmarkDataSource, adding null checks and a folder cache on top.
 */
package app.bookmark;

import androidx.core.util.Pair;

import java.util.List;
import java.util.Map;

public interface BookmarkStore {
    /**
     * In CachedBookmarkStore, the value for each id is its item count plus its subfolder count.
     */
    Map<String, Integer> countByFolderIds(String... folderIds);

    BookmarkItem findItemByUrl(String url);

    int getMaxItemOrder(String folderId);

    boolean deleteItems(String... itemIds);

    boolean containsFolder(String folderId);

    boolean updateItems(List<BookmarkItem> items);

    BookmarkFolder getFolder(String folderId);

    boolean moveItem(String folderId, BookmarkItem item);

    List<BookmarkItem> getItemsInFolder(String folderId);

    boolean updateFolder(BookmarkFolder folder);

    boolean deleteFolders(String... folderIds);

    boolean updateFolders(List<BookmarkFolder> folders);

    int getMaxSubfolderOrder(String folderId);

    BookmarkFolder findFolderByTitle(String title);

    boolean deleteItem(String itemId);

    BookmarkItem getItemById(String itemId);

    List<BookmarkFolder> getSubfolders(String parentFolderId);

    List<BookmarkFolder> getAllFolders();

    List<BookmarkItem> getAllItems();

    boolean reset();

    boolean replaceFolder(String folderId, BookmarkFolder folder);

    boolean updateItem(BookmarkItem item);

    boolean clearAll();

    /**
     * Takes a single scope id. CachedBookmarkStore searches everywhere for the empty id and widens
     * any other id to that folder's subtree.
     */
    List<BookmarkItem> searchItems(String query, String folderId, int field);

    List<BookmarkFolder> searchFolders(String query, String folderId, int field);

    boolean deleteFolder(String folderId);

    /**
     * Folders travel in first and items in second. CachedBookmarkStore returns -1 for a null pair.
     */
    int replaceAll(Pair<List<BookmarkFolder>, List<BookmarkItem>> mapping);
}
