/*
 * Loads the folder tree for BookmarkFolderFragment and tracks which folder id is selected.
 * loadFolders stores the id immediately, then builds the tree on the I/O thread and publishes it
 * on the main thread. setSelectedId changes only the stored id and does not rebuild the tree.
 */
package app.bookmark.folder;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.List;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkStore;
import app.rx.bind.Observables;

import mark.via.common.rx.AutoDisposeViewModel;

import timber.log.Timber;

/**
 * An {@link AutoDisposeViewModel} for use with {@link BookmarkFolderFragment}.
 * <p />
 * Contains the list of folders as a {@link LiveData}, and a reference to the
 * currently selected folder id.
 */
public class FolderSelectViewModel extends AutoDisposeViewModel {
    public final BookmarkStore repository;
    public final MutableLiveData<List<BookmarkFolderWrapper>> folders = new MutableLiveData<>();
    public String selectedId;

    public FolderSelectViewModel(BookmarkStore store) {
        repository = store;
    }

    /**
     * Runs on the I/O thread and marks currentId as selected in the built tree.
     */
    private List<BookmarkFolderWrapper> queryFolders(String currentId) {
        final List<BookmarkFolder> data = repository.getAllFolders();
        return FileTreeBuilder.buildTree(data, currentId);
    }

    public LiveData<List<BookmarkFolderWrapper>> getFolders() {
        return folders;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void loadFolders(String currentId) {
        // The id is stored before the asynchronous query, so getSelectedId returns the new value
        // even while the tree is still loading.
        this.selectedId = currentId;
        Single.fromCallable(() -> queryFolders(currentId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(folders::setValue, Timber::w);

    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }
}
