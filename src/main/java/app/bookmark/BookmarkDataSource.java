/*
 * Declares the storage operations that CachedBookmarkStore delegates to. Folders and items are
 * addressed by string ids, and each bulk operation takes its ids as a varargs array.
 */
package app.bookmark;

import java.util.List;
import java.util.Map;

public interface BookmarkDataSource {
    /**
     * CachedBookmarkStore merges this map with the one from countItemsByIds, adding the two values
     * wherever a key appears in both.
     */
    Map<String, Integer> countFoldersByIds(String... folderIds);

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
     * CachedBookmarkStore calls this only after deleteFolders has returned true, passing the same
     * id array, and it ignores the result.
     */
    boolean purgeFolders(String... folderIds);

    Map<String, Integer> countItemsByIds(String... folderIds);

    /**
     * CachedBookmarkStore passes null folderIds when the caller's scope id is the empty string.
     * Otherwise it passes the ids of that folder's whole subtree, root first.
     */
    List<BookmarkFolder> searchFolders(String query, String[] folderIds, int type);

    /**
     * CachedBookmarkStore treats any result above zero as success and caches the folders only in
     * that case.
     */
    int replaceAll(List<BookmarkFolder> folders, List<BookmarkItem> items);

    List<BookmarkItem> searchItems(String query, String[] folderIds, int type);
}
