/*
 * Keeps the state of a bookmark list screen: the shown entries, the folder they belong to, an
 * empty flag and the number of leading folder rows, with the first three exposed as LiveData. The
 * two loaders, openFolder and loadPath, build entries on the io scheduler. Each stamps its request
 * in lastRequestTime and drops any result whose stamp is no longer the latest, so a slow earlier
 * load cannot overwrite a newer one. Actions that change data (import, move, delete, sort change)
 * write through BookmarkStore in the background and then call refresh. refresh reruns the active
 * search when query is non-empty, or reopens the current folder otherwise.
 */
package app.bookmark.list;

import androidx.lifecycle.LiveData;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import app.net.util.UrlResourceLoader;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import app.ui2.SingleEventLiveData;
import app.rx.bind.Observables;
import app.util2.BookmarkIo;
import app.util2.UiThreads;
import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;

import mark.via.common.rx.AutoDisposeViewModel;
import timber.log.Timber;

public class BookmarkListViewModel extends AutoDisposeViewModel {

    /**
     * Millisecond stamp of the newest openFolder or loadPath call; each load's filter compares its
     * own captured stamp against this field.
     */
    public long lastRequestTime;
    public final BookmarkStore store;
    public final ReaderSettings settings;
    public final MutableLiveData<List<BookmarkEntry>> items = new MutableLiveData<>();
    public final MutableLiveData<BookmarkFolder> currentFolder = new MutableLiveData<>();
    public final MutableLiveData<Boolean> emptyState = new MutableLiveData<>();
    /**
     * Number of rows built before the first bookmark, counting the ".." row when present;
     * moveSelected uses it as the boundary between folder rows and bookmark rows.
     */
    public int folderCount;

    /**
     * Sorts every entry list before it is published; its mode is seeded from settings in the
     * constructor and changed only through setSortOrder.
     */
    public final BookmarkComparator comparator = BookmarkComparator.create(0);
    public final SingleEventLiveData<Integer> importResult = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> exportMessage = new SingleEventLiveData<>();
    /**
     * A non-empty value means the list shows search results; refresh checks it to choose between
     * searching again and reopening the folder.
     */
    public String query = null;

    public BookmarkListViewModel(BookmarkStore bookmarkStore, ReaderSettings readerSettings) {
        this.store = bookmarkStore;
        this.settings = readerSettings;
        // Restores the saved sort mode so the first load already uses it.
        this.comparator.updateSortMode(readerSettings.getSortMode());
    }

    public LiveData<Boolean> getEmptyState() {
        return this.emptyState;
    }

    /**
     * Replaces the store contents with what BookmarkIo parses from the stream and posts the count
     * returned by replaceAll. Any failure is logged and reported as 0, and the stream is closed in
     * finally on both paths.
     */
    public void importBookmarks(InputStream inputStream) {
        Single.fromCallable(() -> {
            try {
                Pair<List<BookmarkFolder>, List<BookmarkItem>> pair = BookmarkIo.readBookmarks(inputStream);
                return this.store.replaceAll(pair);
            } catch (Exception e) {
                Timber.w(e);
                return 0;
            } finally {
                UrlResourceLoader.closeQuietly(inputStream);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(n -> {
                    // The flag is set after every completed import, including one that reports 0;
                    // the list reloads only when n is positive.
                    OptionFlags.getInstance().setUnderlined(true);
                    if (n > 0) {
                        refresh();
                    }
                    this.importResult.setValue(n);
                }, Timber::e);
    }

    /**
     * Returns true when pos cannot be matched to a mutable entry: there is no list yet, pos is
     * outside 0..size-1, or the entry is immutable, as the ".." row is. For example, pos 5 on a
     * 5-entry list returns true.
     */
    public boolean isSelected(int pos) {
        List<BookmarkEntry> value = this.items.getValue();
        return value == null || pos < 0 || pos >= value.size() || value.get(pos).isImmutable();
    }

    public void openFolder(BookmarkFolder bookmarkFolder) {
        // Clearing the query means a later refresh browses this folder instead of repeating an old
        // search.
        this.query = null;
        long currentTimeMillis = System.currentTimeMillis();
        this.lastRequestTime = currentTimeMillis;

        Single.fromCallable(() -> {
            // The folder is read again from the store by id, and a null argument or a missing
            // folder falls back to the root.
            BookmarkFolder folder = bookmarkFolder == null ? null : this.store.getFolder(bookmarkFolder.getId());
            if (folder == null) {
                folder = BookmarkFolder.empty();
            }

            String folderId = folder.getId();
            List<BookmarkEntry> entries = new ArrayList<>();

            // Only non-root folders get a ".." row pointing at their parent; the row's title is
            // set to "..".
            if (!BookmarkFolder.isEmptyId(folderId)) {
                BookmarkFolder parent = BookmarkFolder.copyOf(this.store.getFolder(folder.getParentFolderId()));
                if (parent == null) {
                    // When the parent lookup yields null, a placeholder parent is built with
                    // createWithId so the ".." row still exists.
                    parent = BookmarkFolder.createWithId("", null);
                }
                parent.setTitle("..");
                BookmarkEntry parentEntry = new BookmarkEntry(parent);
                // Immutable keeps this row out of fillFolderItemCounts and makes isSelected report
                // true for it.
                parentEntry.setImmutable(true);
                entries.add(parentEntry);
            }

            for (BookmarkFolder subfolder : this.store.getSubfolders(folderId)) {
                entries.add(new BookmarkEntry(subfolder));
            }

            fillFolderItemCounts(entries);
            // This runs before bookmarks are added, so the count is the number of folder rows
            // including "..". Inside a folder with 3 subfolders it is 4.
            this.folderCount = entries.size();

            for (BookmarkItem item : this.store.getItemsInFolder(folderId)) {
                entries.add(new BookmarkEntry(item));
            }

            return Pair.create(folder, entries);
        }).filter(result -> currentTimeMillis == this.lastRequestTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(result -> {
                    // currentFolder is set only when it differs, so its observers are not notified
                    // again for the same folder.
                    if (!Objects.equals(this.currentFolder.getValue(), result.first)) {
                        this.currentFolder.setValue(result.first);
                    }
                    Collections.sort(result.second, this.comparator);
                    // Inside a non-root folder the ".." row keeps the list non-empty, so an empty
                    // state can only appear at the root.
                    this.emptyState.setValue(result.second.isEmpty());
                    this.items.setValue(result.second);
                }, Timber::e);
    }

    public LiveData<List<BookmarkEntry>> getItems() {
        return this.items;
    }

    public LiveData<String> getExportMessage() {
        return this.exportMessage;
    }

    public LiveData<Integer> getImportResult() {
        return this.importResult;
    }

    public MutableLiveData<BookmarkFolder> getCurrentFolder() {
        return this.currentFolder;
    }

    /**
     * Returns the folder-row count from the last load, not the total number of entries.
     */
    public int getItemCount() {
        return this.folderCount;
    }

    public void openFolderPath(String folderId) {
        // The lookup is wrapped in Optional because an RxJava 3 Single cannot emit null; a missing
        // folder opens the root.
        Single.fromCallable(() -> Optional.ofNullable(this.store.getFolder(folderId))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromPublisher(this)).subscribe(optionalValue -> openFolder(optionalValue.isPresent() ? optionalValue.get() : null), Timber::w);
    }

    /**
     * Saves the order now on screen after moveItem has rearranged the list. Nothing happens when
     * the positions are equal, the sort mode is 2, or the list is empty or absent. Only the
     * section that fromPosition falls in is renumbered, folders or bookmarks, with folderCount as
     * the boundary, and the store write runs through UiThreads.runInBackground.
     */
    public void moveSelected(int fromPosition, int toPosition) {
        int sortOrder = getSortOrder();
        List<BookmarkEntry> value = this.items.getValue();
        if (fromPosition != toPosition && sortOrder != 2 && value != null && !value.isEmpty()) {
            // Sort mode 1 numbers rows in descending order; any other allowed mode numbers them
            // ascending.
            boolean descending = sortOrder == 1;
            int itemCount = getItemCount();
            Runnable runnable = null;
            // A position at or past the folder rows means a bookmark was dragged.
            if (fromPosition >= itemCount) {
                List<BookmarkItem> list = new ArrayList<>();
                int size = value.size();
                for (int pos = itemCount; pos < size; pos++) {
                    BookmarkItem item = value.get(pos).getItem();
                    if (item != null) {
                        // In descending mode the order is size - pos, so the top row gets the
                        // largest number. For example, with 2 folders and 5 rows in all, rows 2..4
                        // get 3, 2, 1. In ascending mode they get 1, 2, 3.
                        item.setOrder(descending ? size - pos : pos - itemCount + 1);
                        list.add(item);
                    }
                }
                runnable = () -> this.store.updateItems(list);
            } else {
                List<BookmarkFolder> folders = new ArrayList<>();
                // In a non-root folder, row 0 is the ".." entry, so numbering starts at row 1.
                int firstFolderRow = BookmarkFolder.isEmptyId(getCurrentPath()) ? 0 : 1;
                for (int pos = firstFolderRow; pos < itemCount; pos++) {
                    BookmarkFolder folder = value.get(pos).getFolder();
                    if (folder != null) {
                        // Descending example: with 4 folder rows and ".." present (firstFolderRow = 1),
                        // rows 1..3 get 4, 3, 2. Ascending gives 1, 2, 3.
                        folder.setOrder(descending ? (itemCount - pos) + firstFolderRow : (pos - firstFolderRow) + 1);
                        folders.add(folder);
                    }
                }
                runnable = () -> this.store.updateFolders(folders);
            }
            UiThreads.runInBackground(runnable);
        }

    }

    /**
     * Moves an entry inside the published list in place, without notifying observers or writing to
     * the store. For example, [A,B,C] with move(0,2) removes A to give [B,C] and then inserts it
     * at index 2, giving [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {
        List<BookmarkEntry> value = this.items.getValue();
        if (value == null) {
            return;
        }
        value.add(toPosition, value.remove(fromPosition));
    }

    /**
     * Moves the selected entries into targetFolderId and appends them after the target's current
     * highest order. Bookmarks and folders are handled separately, and the list is refreshed if
     * either group was written.
     */
    public void moveSelectedTo(int[] positions, String targetFolderId) {
        Pair<List<BookmarkFolder>, List<BookmarkItem>> selectedItems = getSelectedItems(positions);
        if (selectedItems.first.isEmpty() && selectedItems.second.isEmpty()) {
            return;
        }

        Single.fromCallable(() -> {
            boolean changed = false;

            if (selectedItems.second.size() > 0) {
                int count = this.store.getMaxItemOrder(targetFolderId);
                // updatedAt values are spaced one second apart and end at the current second. For
                // 3 bookmarks, a target max order of 7 and now = T seconds, the orders become 8,
                // 9, 10 and updatedAt becomes T-2, T-1, T.
                long base = (System.currentTimeMillis() / 1000) - selectedItems.second.size();

                for (BookmarkItem item : selectedItems.second) {
                    item.setFolderId(targetFolderId);
                    count++;
                    item.setOrder(count);
                    base++;
                    item.setUpdatedAt(base);
                }

                this.store.updateItems(selectedItems.second);
                changed = true;
            }

            if (selectedItems.first.size() > 0) {
                // The set named descendants is filled with the target and each ancestor reached by
                // walking parent ids. Any selected folder found in it would end up inside itself,
                // so it is dropped.
                Set<String> descendants = new HashSet<>();
                String folderId = targetFolderId;

                // The walk ends at a null parent id or at a folder the store does not return.
                while (folderId != null) {
                    descendants.add(folderId);
                    BookmarkFolder folder = this.store.getFolder(folderId);
                    folderId = folder == null ? null : folder.getParentFolderId();
                }

                // Walking backwards lets remove(idx) run without shifting the elements still to be
                // checked.
                for (int idx = selectedItems.first.size() - 1; idx >= 0; idx--) {
                    BookmarkFolder folder = selectedItems.first.get(idx);
                    if (folder != null && descendants.contains(folder.getId())) {
                        selectedItems.first.remove(idx);
                    }
                }

                // If every selected folder was dropped, no folder write happens, and changed
                // depends only on the bookmark step.
                if (selectedItems.first.size() > 0) {
                    int count = this.store.getMaxSubfolderOrder(targetFolderId);
                    long base = (System.currentTimeMillis() / 1000) - selectedItems.first.size();

                    for (BookmarkFolder folder : selectedItems.first) {
                        folder.setParentFolderId(targetFolderId);
                        count++;
                        folder.setOrder(count);
                        base++;
                        folder.setUpdatedAt(base);
                    }

                    this.store.updateFolders(selectedItems.first);
                    changed = true;
                }
            }

            return changed;

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(changed -> {
                    if (changed) {
                        refresh();
                    }
                }, Timber::w);
    }

    public void refresh() {
        String currentQuery = this.query;
        if (currentQuery != null && !currentQuery.isEmpty()) {
            // Repeats the stored search inside the current folder.
            openPath(this.query);
            return;
        }
        openFolder(getCurrentFolderOrRoot());
    }

    /**
     * Falls back to the root when no folder has been published yet.
     */
    public BookmarkFolder getCurrentFolderOrRoot() {
        BookmarkFolder value = this.currentFolder.getValue();
        return value == null ? BookmarkFolder.empty() : value;
    }

    public String getCurrentPath() {
        return getCurrentFolderOrRoot().getId();
    }

    /**
     * Searches within the currently published folder; a null folder makes loadPath search from the
     * root.
     */
    public void openPath(String query) {
        loadPath(query, this.currentFolder.getValue());
    }

    /**
     * 在指定文件夹中按关键字搜索；关键字为空时直接打开该文件夹。
     */
    public void loadPath(String path, BookmarkFolder folder) {
        // The query is trimmed, and a blank or null query opens the folder, which also clears
        // query.
        if (path == null || (path = path.trim()).isEmpty()) {
            openFolder(folder);
            return;
        }

        this.query = path;
        long requestTime = System.currentTimeMillis();
        this.lastRequestTime = requestTime;

        if (folder == null) {
            folder = BookmarkFolder.empty();
        }

        // The identity check only skips republishing the same object. Unlike openFolder,
        // currentFolder is updated on the main thread before the search runs.
        if (folder != this.currentFolder.getValue()) {
            this.currentFolder.setValue(folder);
        }

        final String searchQuery = path;
        final String folderId = folder.getId();

        Single.fromCallable(() -> {
            List<BookmarkEntry> entries = new ArrayList<>();

            // Search results have no ".." row, so folderCount here counts only the matching
            // folders.
            for (BookmarkFolder subfolder : this.store.searchFolders(searchQuery, folderId, 0)) {
                entries.add(new BookmarkEntry(subfolder));
            }

            fillFolderItemCounts(entries);
            this.folderCount = entries.size();

            for (BookmarkItem item : this.store.searchItems(searchQuery, folderId, 0)) {
                entries.add(new BookmarkEntry(item));
            }

            return entries;
        }).filter(result -> requestTime == this.lastRequestTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(entries -> {
                    Collections.sort(entries, this.comparator);
                    this.emptyState.setValue(entries.isEmpty());
                    this.items.setValue(entries);
                }, Timber::w);
    }

    /**
     * Resolves folderId on the io scheduler and then searches within it; a missing folder makes
     * the search start from the root.
     */
    public void openFolderByPath(String query, String folderId) {
        Single.fromCallable(() -> Optional.ofNullable(this.store.getFolder(folderId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(result -> loadPath(query, result.isPresent() ? result.get() : null), Timber::w);
    }

    /**
     * Changing the mode updates the comparator, saves it in settings, sets the flag and reloads so
     * the list is sorted again. Passing the current mode does nothing.
     */
    public void setSortOrder(int mode) {
        if (this.comparator.getSortMode() == mode) {
            return;
        }

        this.comparator.updateSortMode(mode);
        this.settings.setSortMode(mode);
        OptionFlags.getInstance().setUnderlined(true);
        refresh();
    }

    public void setSpanCount(int spanCount) {
        // The span count is stored with setPageTurnStyle, and getSpanCount reads the same setting
        // back.
        this.settings.setPageTurnStyle(spanCount);
    }

    public void deleteFolder(String folderId) {
        // Reloads and sets the flag only when the store reports a deletion.
        Single.fromCallable(() -> this.store.deleteFolder(folderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(deleted -> {
                    if (deleted) {
                        OptionFlags.getInstance().setUnderlined(true);
                        refresh();
                    }
                });
    }

    public void deleteBookmark(String id) {
        // Reloads and sets the flag only when the store reports a deletion.
        Single.fromCallable(() -> this.store.deleteItem(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(deleted -> {
                    if (deleted) {
                        OptionFlags.getInstance().setUnderlined(true);
                        refresh();
                    }
                });
    }

    public void deleteSelected(int[] indexes) {
        // Collects the ids of the selected folders and bookmarks and deletes each group with one
        // store call. The list is reloaded if either group was non-empty.
        Pair<List<BookmarkFolder>, List<BookmarkItem>> selectedItems = getSelectedItems(indexes);
        if (selectedItems.first.isEmpty() && selectedItems.second.isEmpty()) {
            return;
        }

        Single.fromCallable(() -> {
            boolean deleted = false;

            if (selectedItems.first.size() > 0) {
                String[] ids = new String[selectedItems.first.size()];
                int idx = 0;

                for (BookmarkFolder folder : selectedItems.first) {
                    ids[idx++] = folder.getId();
                }

                this.store.deleteFolders(ids);
                deleted = true;
            }

            if (selectedItems.second.size() > 0) {
                String[] itemIds = new String[selectedItems.second.size()];
                int idx = 0;

                for (BookmarkItem item : selectedItems.second) {
                    itemIds[idx++] = item.getId();
                }

                this.store.deleteItems(itemIds);
                deleted = true;
            }

            return deleted;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(deleted -> {
                    if (deleted) {
                        refresh();
                    }
                }, Timber::w);
    }

    /**
     * Writes every folder and bookmark to the stream and closes it in finally, with any failure
     * logged and turned into 0. A result of 0 posts null, a positive result posts
     * missingStorageMessage or an empty string when it is null, and a negative result posts
     * nothing.
     */
    public void exportBookmarks(OutputStream stream, String missingStorageMessage) {
        Single.fromCallable(() -> {
            try {
                List<BookmarkFolder> folders = this.store.getAllFolders();
                List<BookmarkItem> items = this.store.getAllItems();
                Pair<List<BookmarkFolder>, List<BookmarkItem>> bundle = Pair.create(folders, items);
                return BookmarkIo.writeBookmarks(stream, bundle);
            } catch (Exception e) {
                Timber.w(e);
                return 0;
            } finally {
                UrlResourceLoader.closeQuietly(stream);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromPublisher(this)).subscribe(result -> {
            if (result != 0) {
                if (result > 0) {
                    if (missingStorageMessage != null) {
                        this.exportMessage.setValue(missingStorageMessage);
                    } else {
                        this.exportMessage.setValue("");
                    }

                    return;
                }
                return;
            }
            this.exportMessage.setValue(null);
        }, Timber::w);
    }

    /**
     * This fills in item counts for the folder entries other than "..". The store is queried once,
     * using all of the folder ids together.
     */
    public final void fillFolderItemCounts(List<BookmarkEntry> entries) {
        // The first pass only counts the eligible folders, so the two parallel arrays can be sized
        // exactly.
        if (entries == null || entries.isEmpty()) {
            return;
        }

        int folderCount = 0;

        for (BookmarkEntry entry : entries) {
            if (entry.isImmutable() || !entry.isFolder()) {
                continue;
            }
            folderCount++;
        }

        if (folderCount == 0) {
            return;
        }

        // Slots are filled from the end, so ids appear in reverse entry order while indexes stays
        // aligned with them. For entries [.., F1, F2, I1], folderIds is [F2, F1] and indexes is
        // [2, 1].
        String[] folderIds = new String[folderCount];
        int[] indexes = new int[folderCount];
        int idx = folderCount;
        int entryCount = entries.size();

        for (int i = 0; i < entryCount; i++) {
            BookmarkEntry entry = entries.get(i);

            if (entry.isImmutable() || !entry.isFolder()) {
                continue;
            }

            folderIds[--idx] = entry.getId();
            indexes[idx] = i;

            // Stops scanning once every slot is filled.
            if (idx == 0) {
                break;
            }
        }

        Map<String, Integer> counts = this.store.countByFolderIds(folderIds);

        for (int i = 0; i < folderCount; i++) {
            BookmarkEntry entry = entries.get(indexes[i]);
            // Counts are keyed by folder id.
            Integer count = counts.get(entry.getId());
            // A folder missing from the returned map keeps the count it already had.
            if (count == null) {
                continue;
            }
            entry.setItemCount(count);
        }
    }

    /**
     * Maps list positions to their folders and bookmarks; a repeated position adds the same object
     * twice. Each group is then sorted by getOrder ascending, whatever the on-screen order. Empty
     * or null input, or no list yet, gives two empty lists.
     */
    public final Pair<List<BookmarkFolder>, List<BookmarkItem>> getSelectedItems(int[] selectedItems) {
        List<BookmarkEntry> value = this.items.getValue();

        if (selectedItems == null || selectedItems.length == 0 || value == null) {
            return Pair.create(Collections.emptyList(), Collections.emptyList());
        }

        List<BookmarkFolder> folders = new ArrayList<>();
        List<BookmarkItem> items = new ArrayList<>();

        for (int idx : selectedItems) {
            BookmarkEntry entry = value.get(idx);
            if (entry.getFolder() != null) {
                folders.add(entry.getFolder());
            } else if (entry.getItem() != null) {
                items.add(entry.getItem());
            }
        }

        Collections.sort(folders, (left, right) -> Integer.compare(left.getOrder(), right.getOrder()));
        Collections.sort(items, (left, right) -> Integer.compare(left.getOrder(), right.getOrder()));

        return Pair.create(folders, items);
    }

    /**
     * Completes empty when nothing is selected or no URLs are found, because a null from
     * Maybe.fromCallable completes without a value. The URLs of each selected folder's
     * getItemsInFolder come first, followed by the selected bookmarks.
     */
    public Maybe<List<String>> getSelectedUrlsAsync(int[] selectedItems) {
        return Maybe.fromCallable(() -> {
            Pair<List<BookmarkFolder>, List<BookmarkItem>> selected = getSelectedItems(selectedItems);
            if (selected.first.isEmpty() && selected.second.isEmpty()) {
                return null;
            }

            List<String> urls = new ArrayList<>();
            for (BookmarkFolder folder : selected.first) {
                for (BookmarkItem item : this.store.getItemsInFolder(folder.getId())) {
                    urls.add(item.getUrl());
                }
            }
            for (BookmarkItem item : selected.second) {
                urls.add(item.getUrl());
            }
            return urls.isEmpty() ? null : urls;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    public int getSortOrder() {
        // Reads the mode straight from the comparator, which stays in step with the saved setting
        // through setSortOrder.
        return this.comparator.getSortMode();
    }

    public Maybe<List<String>> getFolderUrlsAsync(String folderId) {
        // Completes empty when the store returns null or no bookmarks for folderId; otherwise
        // emits their URLs in store order.
        return Maybe.fromCallable(() -> {
            List<BookmarkItem> items = this.store.getItemsInFolder(folderId);
            if (items == null || items.isEmpty()) {
                return null;
            }

            List<String> urls = new ArrayList<>();
            for (BookmarkItem item : items) {
                urls.add(item.getUrl());
            }
            return urls.isEmpty() ? null : urls;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Reads the value that setSpanCount stored through setPageTurnStyle.
     */
    public int getSpanCount() {
        return this.settings.getPageTurnStyle();
    }

}
