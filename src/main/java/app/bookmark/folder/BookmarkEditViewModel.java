/*
 * Backs a screen that edits or creates one bookmark and picks its folder. loadBookmark resolves
 * the bookmark and its folder on the I/O thread, then publishes both on the main thread and
 * rebuilds the folder tree around the chosen folder. saveBookmarkAsync writes the edited title and
 * URL back through the store and reports success through savedItem. The bookmarkItem and folder
 * LiveData values are shared state that later calls depend on, so loadBookmark must have delivered
 * them before getFolder, getBookmarkItem, refreshFolders or a save runs; otherwise those calls
 * throw NullPointerException.
 */
package app.bookmark.folder;

import android.os.SystemClock;

import androidx.lifecycle.LiveData;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.history.HistoryStore;
import app.rx.bind.Observables;
import app.ui2.SingleEventLiveData;
import app.ui.util.StringUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.List;
import java.util.UUID;

import mark.via.common.rx.AutoDisposeViewModel;

import timber.log.Timber;

/**
 * A {@link AutoDisposeViewModel} for managing the bookmark record and the list of
 * {@link BookmarkFolder}s.
 */
public class BookmarkEditViewModel extends AutoDisposeViewModel {
    public final BookmarkStore repository;
    public final HistoryStore store;

    /**
     * The record being edited. getBookmarkItem throws instead of returning null, so nothing may
     * read it before applyResolved has set it.
     */
    public final MutableLiveData<BookmarkItem> bookmarkItem = new MutableLiveData<>();
    /**
     * The folder the bookmark will be saved into. buildFolderList and saveBookmark both read it
     * through getFolder.
     */
    public final MutableLiveData<BookmarkFolder> folder = new MutableLiveData<>();
    /**
     * The flattened folder tree with the current folder marked as selected. It is rebuilt by
     * refreshFolders whenever the folder changes.
     */
    public final MutableLiveData<List<BookmarkFolderWrapper>> folderList = new MutableLiveData<>();

    /**
     * Receives the bookmark only after a save whose store call returned true.
     */
    public final SingleEventLiveData<BookmarkItem> savedItem = new SingleEventLiveData<>();

    /**
     * The elapsedRealtime value of the last save request that was accepted, used by
     * saveBookmarkAsync to drop repeated taps.
     */
    public long lastClickTime;
    /**
     * Set when resolveBookmark finds no existing record and builds a new one. Cleared again after
     * a successful save.
     */
    public boolean creating = false;
    public boolean changed = false;

    public BookmarkEditViewModel(HistoryStore store, BookmarkStore repository) {
        this.store = store;
        this.repository = repository;
    }

    /**
     * Returns the {@link BookmarkFolder} that corresponds to the passed folder id.
     */
    private BookmarkFolder findFolder(String id) {
        return repository.getFolder(id);
    }

    /**
     * Runs on the I/O thread from refreshFolders. It needs folder to be set already, because
     * getFolder throws when it is empty.
     */
    private List<BookmarkFolderWrapper> buildFolderList() {
        final List<BookmarkFolder> data = repository.getAllFolders();
        final String selectedId = getFolder().getId();
        return FileTreeBuilder.buildTree(data, selectedId);
    }

    /**
     * Looks up the bookmark by id, or by URL when the id is empty, and then picks a folder. The
     * bookmark's own folder comes first, then folderId, then an empty placeholder. For example,
     * with an empty id, an unknown URL and a folderId that exists, the result is a new item with
     * that URL in that folder.
     */
    private Pair<BookmarkItem, BookmarkFolder> resolveBookmark(
            String id, String url, String folderId, String title) {

        // Try getting an existing bookmark.
        BookmarkItem item = null;
        if(!StringUtils.isEmpty(id)) {
            item = repository.getItemById(id);
        } else if(!StringUtils.isEmpty(url)) {
            // Otherwise, attempt to get the bookmark given the URL.
            item = repository.findItemByUrl(url);
        }

        // Assign the folder from the bookmark.
        BookmarkFolder folder = null;
        if(item != null && !StringUtils.isEmpty(item.getFolderId())) {
            folder = repository.getFolder(item.getFolderId());
        }

        // If the associated folder is not found, attempt to find a match with the folderId passed.
        if(folder == null && !StringUtils.isEmpty(folderId)) {
            folder = repository.getFolder(folderId);
        }

        // If still null, assign an empty placeholder.
        if(folder == null) {
            folder = BookmarkFolder.empty();
        }

        // If item was not found, create a new one.
        if(item == null) {
            // A new item keeps a null id, so saveBookmark later takes its creation branch for it.
            creating = true;
            item = new BookmarkItem();
            item.setId(null);
            item.setUrl(url != null ? url : "https://");
            item.setTitle(title);
        }

        return new Pair<>(item, folder);
    }

    /**
     * The folder must be set before refreshFolders runs, because buildFolderList reads it through
     * getFolder.
     */
    private void applyResolved(Pair<BookmarkItem, BookmarkFolder> item) {
        bookmarkItem.setValue(item.first);
        folder.setValue(item.second);
        refreshFolders();
    }

    /**
     * Runs on the I/O thread. It copies the edited fields and the current folder id into the
     * shared item, then either creates the record or updates it. The Boolean it returns is
     * whatever the store call reported.
     */
    private Boolean saveBookmark(String title, String url, boolean shouldCreate) {
        BookmarkItem item = getBookmarkItem();
        item.setTitle(title);
        item.setUrl(url);
        item.setFolderId(getFolder().getId());
        // The timestamp is in whole seconds. For example, 1700000000123 ms becomes 1700000000.
        long timestamp = System.currentTimeMillis() / 1000L;
        item.setUpdatedAt(timestamp);

        // Add a history entry, set sansSerif.
        if(shouldCreate) {
            // When shouldCreate is true, the save also adds a history entry and sets the
            // sans-serif option flag, whichever branch follows.
            store.insert(new HistoryItem(url, title));
            OptionFlags.getInstance().setSansSerif(true);
        }

        // Check the item's id. If it is empty, then create a new bookmark.
        if(StringUtils.isEmpty(item.getId())) {
            // An empty id marks a new record. It gets a creation time and a random UUID before
            // updateItem is called.
            item.setCreatedAt(timestamp);
            item.setId(UUID.randomUUID().toString());
            final boolean result = repository.updateItem(item);
            if(!result) {
                // On failure the id is cleared again, so the next save still takes this creation
                // branch instead of the existing-record path.
                item.setId(null);
                return false;
            } else {
                return true;
            }
        } else {
            // Otherwise, store the changes to the existing bookmark.
            return repository.moveItem(item.getId(), item);
        }
    }

    /**
     * Only a true result clears the creating and changed flags, emits savedItem and sets the
     * underlined option flag. A false result leaves all state as it was.
     */
    private void onSaveFinished(Boolean result) {
        if(result) {
            changed = false;
            creating = false;
            savedItem.setValue(getBookmarkItem());
            OptionFlags.getInstance().setUnderlined(true);
        }
    }

    public void refreshFolders() {
        // Builds the tree off the main thread and delivers it on the main thread, because
        // MutableLiveData.setValue must be called there. Failures are only logged.
        Single.fromCallable(this::buildFolderList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(folderList::setValue, Timber::w);
    }

    public void loadBookmark(String id, String title, String url, String folderId) {
        // Resolves the bookmark on the I/O thread, then applies it on the main thread through
        // applyResolved.
        Single.fromCallable(() -> resolveBookmark(id, url, folderId, title))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::applyResolved);
    }

    public BookmarkFolder getFolder() {
        BookmarkFolder folder = this.folder.getValue();
        if(folder == null) {
            throw new NullPointerException("Bookmark folder cannot be null");
        }
        return folder;
    }

    public BookmarkItem getBookmarkItem() {
        BookmarkItem item = this.bookmarkItem.getValue();
        if(item == null) {
            throw new NullPointerException("Bookmark item cannot be null");
        }
        return item;
    }

    /**
     * Requests that come less than 300 ms after the last accepted one are ignored. For example, an
     * accepted tap at 1000 ms followed by one at 1200 ms differs by 200 and is dropped, while a
     * tap at 1350 ms differs by 350 and starts a save.
     */
    public void saveBookmarkAsync(String url, String title, boolean shouldCreate) {
        // Prevent multiple clicks
        if(SystemClock.elapsedRealtime() - lastClickTime < 300) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        Single.fromCallable(() -> saveBookmark(title, url, shouldCreate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onSaveFinished, Timber::w);
    }

    /**
     * Changing the folder also rebuilds the tree, so the selection mark follows the new folder.
     */
    public void setFolder(BookmarkFolder folder) {
        this.folder.setValue(folder);
        refreshFolders();
    }

    public void loadFolder(String id) {
        // If findFolder returns null, the Maybe completes empty. setFolder is then not called and
        // the current folder stays.
        Maybe.fromCallable(() -> findFolder(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::setFolder, Timber::w);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public LiveData<BookmarkFolder> getFolderLiveData() {
        return folder;
    }

    public LiveData<List<BookmarkFolderWrapper>> getFolderListLiveData() {
        return folderList;
    }

    public LiveData<BookmarkItem> getBookmarkLiveData() {
        return bookmarkItem;
    }

    public LiveData<BookmarkItem> getSavedLiveData() {
        return savedItem;
    }

    public boolean isCreating() {
        return creating;
    }

    public boolean isChanged() {
        return changed;
    }
}
