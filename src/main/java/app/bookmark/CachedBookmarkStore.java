/*
 * Wraps a BookmarkDataSource: it returns a neutral value for null or empty arguments before
 * reaching the source, and keeps folders in a map keyed by id so repeated lookups skip the source.
 * Items are not cached, so every item call goes straight to the source. Folder writes touch the
 * map only after the source reports success, and deletes first widen each id to its whole subtree.
 * Once getAllFolders or clearAll sets allLoaded, the map is taken as complete: getAllFolders and
 * getSubfolders answer from it alone, and deleteFolder rejects ids that are missing from it.
 */
package app.bookmark;

import app.ui.util.StringUtils;
import app.util2.BookmarkIo;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachedBookmarkStore implements BookmarkStore {
    public final BookmarkDataSource dataSource;
    /**
     * Holds the same folder objects that callers pass in or receive, so mutating a returned folder
     * also changes the cached one.
     */
    public final Map<String, BookmarkFolder> cache = new HashMap<>();
    /**
     * Set on the first getAllFolders call and after a successful clearAll; nothing in this class
     * sets it back to false, and reset() leaves it untouched.
     */
    public boolean allLoaded;

    public CachedBookmarkStore(final BookmarkDataSource bookmarkDataSource) {
        dataSource = bookmarkDataSource;
    }

    @Override
    public Map<String, Integer> countByFolderIds(final String... folderIds) {
        final Map<String, Integer> folderCountMap = dataSource.countItemsByIds(folderIds);
        final Map<String, Integer> countMap = dataSource.countFoldersByIds(folderIds);
        // When either map is empty, the other is returned unchanged. The loop writes into the item
        // map from the source, so that map must be mutable.
        if (folderCountMap.isEmpty()) {
            return countMap;
        } else if (countMap.isEmpty()) {
            return folderCountMap;
        }
        for (final Map.Entry<String, Integer> entry : countMap.entrySet()) {
            final String key = entry.getKey();
            // Example: items {a=3} and folders {a=2, b=1} give {a=5, b=1}.
            final Integer count = folderCountMap.get(key);
            folderCountMap.put(key, count == null ? entry.getValue() : count + entry.getValue());
        }
        return folderCountMap;
    }

    // Returns the folder followed by all of its descendants, each child placed right after its parent.
    public final List<BookmarkFolder> getFolderSubtree(final String folderId) {
        // Entries are removed from this list as they are placed, so no folder is placed twice.
        final List<BookmarkFolder> allFolders = getAllFolders();
        if (folderId == null || allFolders.isEmpty()) {
            return Collections.emptyList();
        }
        BookmarkFolder rootFolder = getFolder(folderId);
        // An unknown root id yields an empty list, not a list without its root.
        if (rootFolder == null) {
            return Collections.emptyList();
        }
        final List<BookmarkFolder> result = new ArrayList<>();
        result.add(rootFolder);
        // The loop walks result while result grows, so newly placed children are visited in turn.
        // Scanning j backwards and always inserting at i + 1 leaves the children in their list
        // order. Example: with A and B under R and C under A, the list goes [R], [R,B], [R,A,B],
        // then [R,A,C,B].
        for (int i = 0; i < result.size(); i++) {
            BookmarkFolder f = result.get(i);
            for (int j = allFolders.size() - 1; j >= 0; j--) {
                final BookmarkFolder folder = allFolders.get(j);
                if (!folder.getParentFolderId().equals(f.getId())) continue;
                result.add(i + 1, folder);
                allFolders.remove(j);
            }
        }
        return result;
    }

    @Override
    public BookmarkItem findItemByUrl(final String url) {
        return url == null ? null : dataSource.findItemByUrl(url);
    }

    @Override
    public int getMaxItemOrder(final String folderId) {
        return folderId == null ? 0 : dataSource.getMaxItemOrder(folderId);
    }

    @Override
    public boolean deleteItems(String... itemIds) {
        // A null or empty array returns false without calling the source.
        return itemIds != null && itemIds.length > 0 && dataSource.deleteItems(itemIds);
    }

    @Override
    public boolean containsFolder(final String folderId) {
        return folderId != null && dataSource.containsFolder(folderId);
    }

    @Override
    public boolean updateItems(final List<BookmarkItem> items) {
        return items != null && items.size() > 0 && dataSource.updateItems(items);
    }

    @Override
    public BookmarkFolder getFolder(final String id) {
        // Lookups check the cache first. A null from the source is not cached, so asking again for
        // a missing id reaches the source again.
        if (id == null) return null;
        BookmarkFolder folder = cache.get(id);
        if (folder == null) {
            folder = dataSource.getFolder(id);
            if (folder != null) {
                cache.put(id, folder);
            }
        }
        return folder;
    }

    @Override
    public boolean moveItem(final String folderId, final BookmarkItem item) {
        return folderId != null && item != null && dataSource.moveItem(folderId, item);
    }

    @Override
    public List<BookmarkItem> getItemsInFolder(final String folderId) {
        return folderId == null ? Collections.emptyList() : dataSource.getItemsInFolder(folderId);
    }

    @Override
    public boolean updateFolder(final BookmarkFolder folder) {
        // The cache is written only after the source accepts the change; a failed update leaves
        // the old cached folder in place.
        if (folder == null || !dataSource.updateFolder(folder)) {
            return false;
        }
        cache.put(folder.getId(), folder);
        return true;
    }

    @Override
    public boolean deleteFolders(final String... folderIds) {
        if (folderIds == null || folderIds.length == 0) {
            return false;
        }
        final Set<String> idSet = new HashSet<>();
        // The set drops duplicates when ids repeat or one id lies inside another's subtree. An id
        // with no folder contributes nothing, yet an empty array is still sent to the source.
        for (final String folderId : folderIds) {
            for (BookmarkFolder folder : getFolderSubtree(folderId)) {
                idSet.add(folder.getId());
            }
        }
        final String[] newFolderIds = idSet.toArray(new String[0]);
        // Purging and cache removal happen only after the delete succeeds; the purge result is not
        // checked.
        if (dataSource.deleteFolders(newFolderIds)) {
            dataSource.purgeFolders(newFolderIds);
            for (final String id : newFolderIds) {
                cache.remove(id);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean updateFolders(final List<BookmarkFolder> folders) {
        if (folders == null || folders.size() <= 0 || !dataSource.updateFolders(folders)) {
            return false;
        }
        for (final BookmarkFolder folder : folders) {
            cache.put(folder.getId(), folder);
        }
        return true;
    }

    @Override
    public int getMaxSubfolderOrder(final String folderId) {
        return dataSource.getMaxSubfolderOrder(folderId);
    }

    @Override
    public BookmarkFolder findFolderByTitle(final String title) {
        if (StringUtils.isEmpty(title)) return null;
        BookmarkFolder folder = null;
        // Matching ignores case. The cache is a HashMap, so when several folders share a title,
        // which one is returned first is not fixed.
        for (final BookmarkFolder f : cache.values()) {
            if (title.equalsIgnoreCase(f.getTitle())) {
                folder = f;
                break;
            }
        }
        if (folder == null) {
            // Runs only when no cached folder matches; a folder found here is cached for later
            // lookups.
            folder = dataSource.findFolderByTitle(title);
            if (folder != null) {
                cache.put(folder.getId(), folder);
            }
        }
        return folder;
    }

    @Override
    public boolean deleteItem(final String itemId) {
        return itemId != null && dataSource.deleteItem(itemId);
    }

    @Override
    public BookmarkItem getItemById(final String itemId) {
        return itemId == null ? null : dataSource.getItemById(itemId);
    }

    @Override
    public List<BookmarkFolder> getSubfolders(final String parentFolderId) {
        if (parentFolderId == null) return Collections.emptyList();
        // After a full load, children come from the cache alone, in HashMap order rather than by
        // their order field.
        if (allLoaded) {
            final List<BookmarkFolder> foldersIn = new ArrayList<>();
            for (final BookmarkFolder folder : cache.values()) {
                if (parentFolderId.equals(folder.getParentFolderId())) {
                    foldersIn.add(folder);
                }
            }
            return foldersIn;
        }
        // Before a full load, the source answers and each returned folder is cached.
        final List<BookmarkFolder> subfolders = dataSource.getSubfolders(parentFolderId);
        for (final BookmarkFolder folder : subfolders) {
            cache.put(folder.getId(), folder);
        }
        return subfolders;
    }

    @Override
    public List<BookmarkFolder> getAllFolders() {
        if (allLoaded) {
            // Later calls return a fresh list copied from the cache, so callers may modify it.
            return new ArrayList<>(cache.values());
        }
        // The flag is set before the first load.
        allLoaded = true;
        final List<BookmarkFolder> folders = dataSource.getAllFolders();
        for (final BookmarkFolder f : folders) {
            cache.put(f.getId(), f);
        }
        return folders;
    }

    @Override
    public List<BookmarkItem> getAllItems() {
        return dataSource.getAllItems();
    }

    @Override
    public boolean reset() {
        return dataSource.reset();
    }

    @Override
    public boolean replaceFolder(final String folderId, final BookmarkFolder folder) {
        if (folderId != null && folder != null && dataSource.replaceFolder(folderId, folder)) {
            // Caches under the given folderId rather than folder.getId().
            cache.put(folderId, folder);
            return true;
        }
        return false;
    }

    @Override
    public boolean updateItem(final BookmarkItem item) {
        return item != null && dataSource.updateItem(item);
    }

    @Override
    public boolean clearAll() {
        if (dataSource.clearAll()) {
            // Marking the cache as fully loaded makes an empty cache mean there are no folders.
            allLoaded = true;
            cache.clear();
            return true;
        }
        return false;
    }

    @Override
    public List<BookmarkItem> searchItems(final String query, final String folderId, final int searchCriteria) {
        // A null scope returns an empty list. The empty id leaves folderIds null, which means an
        // unscoped search.
        if (folderId == null) {
            return Collections.emptyList();
        }
        BookmarkDataSource source = dataSource;
        String[] folderIds = null;
        if (!BookmarkFolder.isEmptyId(folderId)) {
            final List<BookmarkFolder> result = getFolderSubtree(folderId);
            // An unknown folder returns an empty list without querying the source.
            if (result.size() <= 0) return Collections.emptyList();
            folderIds = new String[result.size()];
            for (int i = 0, size = result.size(); i < size; i++) {
                folderIds[i] = result.get(i).getId();
            }
        }
        return source.searchItems(query, folderIds, searchCriteria);
    }

    @Override
    public List<BookmarkFolder> searchFolders(final String query, final String folderId, final int searchCriteria) {
        if (folderId == null) {
            return Collections.emptyList();
        }
        BookmarkDataSource source = dataSource;
        String[] folderIds = null;
        if (!BookmarkFolder.isEmptyId(folderId)) {
            final List<BookmarkFolder> result = getFolderSubtree(folderId);
            // At least two entries are needed: a folder with no subfolders has nothing to find.
            // Example: [R] returns empty, while [R,A] searches ids {R,A}.
            if (result.size() <= 1) return Collections.emptyList();
            folderIds = new String[result.size()];
            for (int i = 0, size = result.size(); i < size; i++) {
                folderIds[i] = result.get(i).getId();
            }
        }
        return source.searchFolders(query, folderIds, searchCriteria);
    }

    @Override
    public boolean deleteFolder(final String folderId) {
        if (folderId == null) return false;
        // With the cache complete, an id not in it is rejected without touching the source.
        if (allLoaded && !cache.containsKey(folderId)) {
            return false;
        }
        return deleteFolders(folderId);
    }

    @Override
    public int replaceAll(final Pair<List<BookmarkFolder>, List<BookmarkItem>> mapping) {
        if (mapping == null) {
            return -1;
        }
        // The pair goes through BookmarkIo.fillPair together with the current folder list and the
        // shared empty folder before its two lists are written.
        BookmarkIo.fillPair(mapping, getAllFolders(), BookmarkFolder.empty());
        final int result = dataSource.replaceAll(mapping.first, mapping.second);
        // Only folders are cached, and only when the source reports a positive result.
        if (result > 0) {
            for (final BookmarkFolder folder : mapping.first) {
                cache.put(folder.getId(), folder);
            }
        }
        return result;
    }
}
