/*
 * Holds the state of the bookmark dialog and runs its store work: loading the bookmark, saving or
 * deleting it, creating folders, and listing or searching folders. Each store call runs on the io
 * scheduler, and its result is applied on the main thread, bound to this view model through
 * Observables.fromPublisher. Results reach the two fragments through LiveData: current item and
 * folder, folder rows, tab index, and one-shot events for save, delete message, finish and height.
 * The current item must be loaded before save, delete or folder creation, because getCurrentItem
 * and getCurrentFolder throw while their value is null.
 */
package app.bookmark2;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import java.util.Optional;
import app.ui.util.StringUtils;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.bookmark.folder.BookmarkFolderWrapper;
import app.bookmark.folder.FileTreeBuilder;
import app.cache.BundleCache;
import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.history.HistoryStore;
import app.rx.bind.Observables;
import app.ui2.SingleEventLiveData;

import mark.via.common.rx.AutoDisposeViewModel;
import timber.log.Timber;

public class BookmarkViewModel extends AutoDisposeViewModel {

    /**
     * Pager page index: 0 is the edit page and 1 the folder page.
     */
    public final MutableLiveData<Integer> tabIndex = new MutableLiveData<>();
    public final MutableLiveData<BookmarkItem> currentItem = new MutableLiveData<>();
    public final MutableLiveData<BookmarkFolder> currentFolder = new MutableLiveData<>();
    public final MutableLiveData<List<BookmarkFolderWrapper>> folderRows = new MutableLiveData<>();
    /**
     * One-shot signals; the Void-typed ones carry no value and are fired with setNullValue.
     */
    public final SingleEventLiveData<Void> finishEvent = new SingleEventLiveData<>();
    public final SingleEventLiveData<Void> saveEvent = new SingleEventLiveData<>();
    public final SingleEventLiveData<Void> messageEvent = new SingleEventLiveData<>();
    public final SingleEventLiveData<Integer> heightEvent = new SingleEventLiveData<>();
    public final HistoryStore eventBus;
    public final BookmarkStore bookmarkRepository;
    /**
     * Shared by saveBookmark and confirmDelete, so a delete within 300 ms of a save is dropped,
     * and so is a save within 300 ms of a delete.
     */
    public long lastActionTime;
    /**
     * The list position handed in by the caller; it is only stored here so the pager can send it
     * back in the fragment result.
     */
    public int position;

    public BookmarkViewModel(HistoryStore historyStore, BookmarkStore bookmarkRepository) {
        this.eventBus = historyStore;
        this.bookmarkRepository = bookmarkRepository;
    }


    public void loadBookmark(String id, String url, String title) {
        // Store lookups run off the main thread, and item and folder are then set together in
        // onItemResolved.
        Single.fromCallable(() -> resolveBookmarkItem(id, url, title))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onItemResolved);
    }

    public void setHeightEvent(int height) {
        heightEvent.setValue(height);
    }

    public LiveData<Integer> getTabIndexLiveData() {
        return tabIndex;
    }

    /**
     * Throws until a folder has been set by onItemResolved, markSelectedFolder or onFolderCreated.
     */
    public BookmarkFolder getCurrentFolder() {
        BookmarkFolder current = currentFolder.getValue();
        if(current == null) {
            throw new NullPointerException("Bookmark folder cannot be null");
        }
        return current;
    }

    public LiveData<BookmarkFolder> getCurrentFolderLiveData() {
        return currentFolder;
    }


    public LiveData<List<BookmarkFolderWrapper>> getFolderRows() {
        return folderRows;
    }

    public BookmarkItem getCurrentItem() {
        BookmarkItem current = currentItem.getValue();
        if(current == null) {
            throw new NullPointerException("Bookmark item cannot be null");
        }
        return current;
    }

    public LiveData<BookmarkItem> getCurrentItemLiveData() {
        return currentItem;
    }

    public LiveData<Void> getMessageEvent() {
        return messageEvent;
    }

    public LiveData<Void> getFinishEvent() {
        return finishEvent;
    }

    public LiveData<Integer> getHeightEvent() {
        return heightEvent;
    }

    public LiveData<Void> getSaveEvent() {
        return saveEvent;
    }

    public int getPosition() {
        return position;
    }

    private void onItemResolved(Pair<BookmarkItem, BookmarkFolder> itemAndFolder) {
        // The item is set before the folder, so the edit page fills its fields before the folder
        // label.
        currentItem.setValue(itemAndFolder.first);
        currentFolder.setValue(itemAndFolder.second);
    }

    public void saveBookmark(String url, String title, boolean onTopSelected) {
        // ignore taps that come within 300 ms of the previous action
        if (SystemClock.elapsedRealtime() - lastActionTime < 300) {
            return;
        }
        lastActionTime = SystemClock.elapsedRealtime();

        Single.fromCallable(() -> saveBookmarkItem(onTopSelected, url, title))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onSaveResult, throwable -> Timber.w(throwable));

    }

    /**
     * Builds new rows instead of changing the old ones, so LiveData gets a new list. A null id
     * matches a folder whose id is empty. Example: rows A, B and C with id "B" give copies where
     * only B is marked, B becomes current, and the pager goes to tab 0. An id with no matching row
     * leaves the current folder as it was but still unmarks every row and switches tabs.
     */
    public void markSelectedFolder(String folderId) {
        List<BookmarkFolderWrapper> folders = folderRows.getValue();
        if(folders == null) {
            return;
        }
        List<BookmarkFolderWrapper> wrapped = new ArrayList<>();

        if(folderId == null) {
            folderId = "";
        }
        BookmarkFolder bookmarkFolder = null;
        for (BookmarkFolderWrapper wrapper: folders) {
            if(folderId.equals(wrapper.getFolder().getId())) {
                wrapped.add(new BookmarkFolderWrapper(wrapper, true));
                bookmarkFolder = wrapper.getFolder();
            } else {
                wrapped.add(new BookmarkFolderWrapper(wrapper, false));
            }
        }

        if(bookmarkFolder != null) {
            currentFolder.setValue(bookmarkFolder);
        }
        folderRows.setValue(wrapped);
        setTabIndex(0);
    }

    public void setTabIndex(int index) {
        tabIndex.setValue(index);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void requestFinish() {
        finishEvent.setNullValue();
    }

    /**
     * Null or empty names are ignored. The new folder goes under the current folder, so
     * getCurrentFolder throws here on the calling thread if no folder is set yet.
     */
    public void createFolder(String name) {
        if(name == null || name.isEmpty()) {
            return;
        }

        BookmarkFolder folder = BookmarkFolder.create(name);
        folder.setParentFolderId(getCurrentFolder().getId());

        Single.fromCallable(() -> insertFolder(folder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onFolderCreated, throwable -> Timber.w(throwable));
    }


    /**
     * On a successful delete, onDeleteFinished fires the message event before finish, so the pager
     * shows its popup and posts its result before dismissing.
     */
    public void confirmDelete() {
        // ignore taps that come within 300 ms of the previous action
        if (SystemClock.elapsedRealtime() - lastActionTime < 300) {
            return;
        }
        lastActionTime = SystemClock.elapsedRealtime();

        Single.fromCallable(this::deleteCurrentItem)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onDeleteFinished, throwable -> Timber.w(throwable));

    }

    /**
     * An empty or null query shows the full folder tree from reloadFolders instead of search
     * results.
     */
    public void searchFolders(String query) {
        if(query == null || query.isEmpty()) {
            reloadFolders();
            return;
        }
        Single.fromCallable(() -> queryFolderResults(query))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(folderRows::setValue, throwable -> Timber.w(throwable));
    }

    private Pair<BookmarkItem, BookmarkFolder> resolveBookmarkItem(String id,
                                                                    String url,
                                                                    String title) {
        BookmarkItem item = null;
        BookmarkFolder folder = null;
        if(id != null) {
            item = bookmarkRepository.getItemById(id);
        } else if(url != null) {
            item = bookmarkRepository.findItemByUrl(url);
        }
        if(item != null && !StringUtils.isEmpty(item.getFolderId())) {
            folder = bookmarkRepository.getFolder(item.getFolderId());
        }

        if (folder == null) {
            Bundle bundle = BundleCache.getInstance().get("editbookmarkcache");

            if (bundle != null) {
                String folderId = bundle.getString("id");
                if (!StringUtils.isEmpty(folderId)) {
                    folder = bookmarkRepository.getFolder(folderId);
                }
            }
        }

        if(folder == null) {
            folder = BookmarkFolder.empty();
        }

        if(item == null) {
            item = new BookmarkItem();
            item.setId(null);
            item.setUrl(url == null ? "https://":url);
            item.setTitle(title);
        }

        return new Pair<>(item, folder);
    }

    private List<BookmarkFolderWrapper> queryFolderResults(String query) {
        // The current folder is read on the io thread. When none is set, the empty folder's id is
        // used so the equals check below has an id to compare.
        String currentFolderId = this.currentFolder.getValue() == null ? null :this.currentFolder.getValue().getId();
        if(currentFolderId == null) {
            currentFolderId = BookmarkFolder.empty().getId();
        }
        List<BookmarkFolder> results = bookmarkRepository.searchFolders(query, "", 0);

        List<BookmarkFolderWrapper> samples = new ArrayList<>();
        for (BookmarkFolder folder: results) {
            // Each hit is marked selected when its id equals the current folder's id.
            samples.add(new BookmarkFolderWrapper(folder, 0, currentFolderId.equals(folder.getId())));
        }
        return samples;
    }

    public final void reloadFolders() {
        Single.fromCallable(this::loadFolderList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(folderRows::setValue, throwable -> Timber.w(throwable));
    }


    private List<BookmarkFolderWrapper> loadFolderList() {

        String currentFolderId = this.currentFolder.getValue() == null ? null :this.currentFolder.getValue().getId();
        if(currentFolderId == null) {
            currentFolderId = BookmarkFolder.empty().getId();
        }
        List<BookmarkFolder> folders = bookmarkRepository.getAllFolders();

        return FileTreeBuilder.buildTree(folders, currentFolderId);
    }

    /**
     * Throws through getCurrentItem when no item is loaded, and Rx passes that to the Timber
     * warning in confirmDelete.
     */
    private Boolean deleteCurrentItem() {
        BookmarkItem item = this.getCurrentItem();
        return bookmarkRepository.deleteItem(item.getId());
    }

    /**
     * A false result fires no event and leaves the dialog open.
     */
    private void onDeleteFinished(Boolean aBoolean) {
        if(aBoolean) {
            OptionFlags.getInstance().setUnderlined(true);
            messageEvent.setNullValue();
            finishEvent.setNullValue();
        }
    }

    /**
     * The new folder is written through updateFolder. Failure is reported as an empty Optional
     * because an RxJava Single cannot emit null.
     */
    private Optional<BookmarkFolder> insertFolder(BookmarkFolder folder) {
        boolean result = bookmarkRepository.updateFolder(folder);
        if(result) {
            return Optional.of(folder);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The new folder becomes current, the folder list is reloaded so it appears, and the pager
     * returns to the edit page.
     */
    private void onFolderCreated(Optional<BookmarkFolder> folder) {
        if(folder.isPresent()) {
            OptionFlags.getInstance().setUnderlined(true);
            currentFolder.setValue(folder.get());
            reloadFolders();
            setTabIndex(0);
        }
    }

    private Boolean saveBookmarkItem(boolean onTopSelected, String url, String title) {
        // With the on-top box checked, the URL and title are also inserted into eventBus as a
        // HistoryItem and an OptionFlags flag is set, before the bookmark write and whatever its
        // outcome.
        if(onTopSelected) {
            eventBus.insert(new HistoryItem(url, title));
            OptionFlags.getInstance().setSansSerif(true);
        }
        // The item held in currentItem is changed in place, so getCurrentItem sees the new values
        // without a new LiveData value.
        BookmarkItem currentItem = getCurrentItem();
        currentItem.setTitle(title);
        currentItem.setUrl(url);
        currentItem.setFolderId(getCurrentFolder().getId());

        // Timestamps are whole seconds; 12,345 ms gives 12.
        long timestamp = System.currentTimeMillis()/1000;
        currentItem.setUpdatedAt(timestamp);

        if(StringUtils.isEmpty(currentItem.getId())) {
            currentItem.setCreatedAt(timestamp);
            // An empty id means the item is not stored yet, so it gets a creation time and a
            // random UUID before the first write.
            currentItem.setId(UUID.randomUUID().toString());
            if (bookmarkRepository.updateItem(currentItem)) {
                // remember the folder so the next new bookmark starts in it
                BundleCache.newBuilder()
                        .setKey("editbookmarkcache")
                        .setExpirySeconds(180)
                        .putString("id", currentItem.getFolderId())
                        .commit();
                return true;
            } else {
                // Reset to null so a retry goes through the create path again with a fresh id.
                currentItem.setId(null);
                return false;
            }
        } else {
            // An existing item is written with moveItem, keyed by its id; the item already carries
            // the folder id set above.
            return bookmarkRepository.moveItem(currentItem.getId(), currentItem);
        }
    }

    private void onSaveResult(Boolean aBoolean) {
        // The save event fires before finish, so the pager posts its result before it is
        // dismissed.
        if(aBoolean) {
            OptionFlags.getInstance().setUnderlined(true);
            saveEvent.setNullValue();
            finishEvent.setNullValue();
        }
    }

}
