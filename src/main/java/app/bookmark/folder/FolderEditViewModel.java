/*
 * Holds the edit state for one folder and does every BookmarkStore access on the io scheduler.
 * Results are delivered back on the main thread through LiveData. loadFolders must run first,
 * because it publishes the editing folder and the parent. getEditingFolder and getParentFolder
 * throw until those values are set, and saving and list building both depend on them. Changing the
 * parent republishes it and rebuilds the candidate list. Saving writes the folder and emits it
 * once through saveResult.
 */
package app.bookmark.folder;

import android.os.SystemClock;

import androidx.lifecycle.LiveData;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkStore;
import app.flags.OptionFlags;
import app.ui2.SingleEventLiveData;
import app.rx.bind.Observables;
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
 * 负责处理文件夹编辑的状态与保存流程，页面本身不直接访问仓库。
 */
public class FolderEditViewModel extends AutoDisposeViewModel {

    public final MutableLiveData<BookmarkFolder> editingFolder = new MutableLiveData<>();
    public final MutableLiveData<BookmarkFolder> parentFolder = new MutableLiveData<>();
    public final MutableLiveData<List<BookmarkFolderWrapper>> folderItems = new MutableLiveData<>();
    /**
     * This is a single-event stream, so the saved folder is meant to reach an observer as one
     * event and not be replayed as held state.
     */
    public final SingleEventLiveData<BookmarkFolder> saveResult = new SingleEventLiveData<>();
    public final BookmarkStore repository;
    /**
     * Set to true by loadFolderPair when the id is not found, and set back to false after a
     * successful save.
     */
    public boolean newFolder = false;
    /**
     * Holds the elapsedRealtime reading of the last accepted submit. It starts at 0.
     */
    public long lastClickTime;

    public FolderEditViewModel(BookmarkStore repository) {
        this.repository = repository;
    }

    private BookmarkFolder findFolder(String folderId) {
        return repository.getFolder(folderId);
    }

    private List<BookmarkFolderWrapper> loadFolderItems() {
        // The tree is built for the current parent, so this runs only after parentFolder is set.
        // Otherwise getParentFolder throws and the error goes to the log.
        return FileTreeBuilder.buildTree(repository.getAllFolders(), getParentFolder().getId());
    }

    private Pair<BookmarkFolder, BookmarkFolder> loadFolderPair(String folderId, String parentFolderId) {
        BookmarkFolder folder = repository.getFolder(folderId);
        // 找不到要编辑的文件夹时视为新建，先建一个标题为空的文件夹
        if (folder == null) {
            newFolder = true;
            folder = new BookmarkFolder();
            folder.setTitle("");
        }
        // 未指定父目录时沿用文件夹自己的父目录
        if (parentFolderId == null) {
            parentFolderId = folder.getParentFolderId();
        }
        // 空字符串表示根目录，不去仓库里查
        BookmarkFolder parent = "".equals(parentFolderId) ? null : repository.getFolder(parentFolderId);
        // 找不到父目录时兜底到根目录
        if (parent == null) {
            parent = BookmarkFolder.empty();
        }
        return new Pair<>(folder, parent);
    }

    /**
     * Both values are published before the list rebuild starts, because loadFolderItems reads the
     * parent back from the LiveData.
     */
    private void applyFolders(Pair<BookmarkFolder, BookmarkFolder> result) {
        editingFolder.setValue(result.first);
        parentFolder.setValue(result.second);
        refreshFolderItems();
    }

    private Boolean saveFolderName(String newName) {
        BookmarkFolder folder = getEditingFolder();
        folder.setTitle(newName);
        // Time is stored in seconds, as by the other bookmark writers.
        long timeNow = System.currentTimeMillis() / 1000;
        folder.setUpdatedAt(timeNow);
        // An empty id marks a folder that has never been stored. Only such a folder gets a fresh
        // UUID, a parent id and a creation time here.
        if (StringUtils.isEmpty(folder.getId())) {
            folder.setParentFolderId(getParentFolder().getId());
            folder.setId(UUID.randomUUID().toString());
            folder.setCreatedAt(timeNow);
            if (!repository.updateFolder(folder)) {
                // The id is cleared on a failed insert, so the next submit takes this branch again
                // and tries a new UUID.
                folder.setId(null);
                return false;
            } else {
                return true;
            }
        } else {
            boolean parentChanged = true;
            BookmarkFolder parent = getParentFolder();
            // 先校验目标父目录是否就是当前文件夹或其子目录；成立就不改父目录
            if (parent.getId().equals(folder.getId())) {
                parentChanged = false;
            } else {
                // The loop walks up from the chosen parent through repository lookups until one
                // returns null. For example, if folder A is being edited and the chosen parent C
                // has the chain C→B→A, the walk finds A and A keeps its old parent.
                do {
                    parent = repository.getFolder(parent.getParentFolderId());
                    if (parent != null && folder.getId().equals(parent.getId())) {
                        parentChanged = false;
                        break;
                    }
                } while (parent != null);
            }
            if (parentChanged) {
                folder.setParentFolderId(getParentFolder().getId());
            }
            // The move and the rename are written together. When a cycle is found, the new name is
            // still saved under the old parent.
            return repository.replaceFolder(folder.getId(), folder);
        }
    }

    private void onSaved(Boolean success) {
        // 保存成功后清除新建标记并发出保存结果
        if (success) {
            newFolder = false;
            // The ViewModel publishes the folder only after the write succeeds. A failed save
            // leaves every LiveData unchanged, and the screen stays open.
            OptionFlags.getInstance().setUnderlined(true);
            saveResult.setValue(getEditingFolder());
        }
    }

    public BookmarkFolder getParentFolder() {
        BookmarkFolder folder = parentFolder.getValue();
        if (folder == null) {
            throw new NullPointerException("Parent folder cannot be null");
        }
        return folder;
    }

    public void refreshFolderItems() {
        // Each call starts its own load. If calls overlap, whichever finishes last sets
        // folderItems.
        Single.fromCallable(this::loadFolderItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(folderItems::setValue, Timber::w);
    }

    public void loadFolders(String folderId, String parentFolderId) {
        Single.fromCallable(() -> loadFolderPair(folderId, parentFolderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe((o) -> applyFolders(o), Timber::w);
    }

    public BookmarkFolder getEditingFolder() {
        BookmarkFolder folder = editingFolder.getValue();
        if (folder == null) {
            throw new NullPointerException("Editing folder cannot be null");
        }
        return folder;
    }

    public void submitName(String newName) {
        // 防抖：300 毫秒内的重复提交直接忽略
        if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Single.fromCallable(() -> saveFolderName(newName))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onSaved, Timber::w);
    }

    public void setParentFolder(BookmarkFolder item) {
        parentFolder.setValue(item);
        refreshFolderItems();
    }

    public void loadFolder(String folderId) {
        // Maybe.fromCallable completes empty when findFolder returns null. In that case
        // setParentFolder is not called and the current parent stays.
        Maybe.fromCallable(() -> findFolder(folderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::setParentFolder, Timber::w);
    }

    public LiveData<BookmarkFolder> getEditingFolderLiveData() {
        return editingFolder;
    }

    public LiveData<List<BookmarkFolderWrapper>> getFolderItemsLiveData() {
        return folderItems;
    }

    public LiveData<BookmarkFolder> getParentFolderLiveData() {
        return parentFolder;
    }

    public LiveData<BookmarkFolder> getSaveResultLiveData() {
        return saveResult;
    }

    public boolean isNewFolder() {
        return newFolder;
    }
}
