/*
 * Holds the offline page list for a screen and exposes it, together with an empty flag, as
 * LiveData. Loading and searching run the DownloadList call on the io scheduler and publish on the
 * main thread, where setValue is allowed; failures are only logged. removePage edits the currently
 * published list in place and deletes the page from the repository.
 */
package app.offline.pages;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.List;

import app.rx.bind.Observables;
import app.data.model.OfflinePage;
import app.download.store.DownloadList;

import mark.via.common.rx.AutoDisposeViewModel;

import timber.log.Timber;

public class OfflinePagesViewModel extends AutoDisposeViewModel {
    public final DownloadList repository;

    public final MutableLiveData<List<OfflinePage>> items = new MutableLiveData<>();
    public final MutableLiveData<Boolean> emptyState = new MutableLiveData<>();

    /**
     * False until the first successful load. It is passed to repository.load, so calls made before
     * that load completes see false and later calls see true.
     */
    public boolean loaded = false;

    public OfflinePagesViewModel(DownloadList repository) {
        this.repository = repository;
    }

    private List<OfflinePage> loadPages() {
        return repository.load(loaded);
    }

    /**
     * loaded is set before the list is published, so a load started from an observer already
     * passes true.
     */
    private void onPagesLoaded(List<OfflinePage> items) {
        loaded = true;
        this.items.setValue(items);
        emptyState.setValue(items.isEmpty());
    }

    private List<OfflinePage> queryPages(String query) {
        return repository.search(query);
    }

    private void onSearchResults(List<OfflinePage> items) {
        this.items.setValue(items);
        emptyState.setValue(items.isEmpty());
    }

    public LiveData<List<OfflinePage>> getItems() {
        return items;
    }

    public LiveData<Boolean> getEmptyState() {
        return emptyState;
    }

    public void loadOfflinePages() {
        Timber.d("load offline pages");
        // Errors go to Timber.e and leave items and emptyState unchanged.
        Single.fromCallable(this::loadPages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onPagesLoaded, Timber::e);
    }

    /**
     * Must run on the main thread because it may call setValue. It returns null when there is no
     * list yet or the position is out of range. The page is removed from the list object held by
     * items without calling setValue, so observers of items get no new emission; emptyState is set
     * to true only when the last page is removed.
     */
    public OfflinePage removePage(int position) {
        List<OfflinePage> data = items.getValue();
        if (data == null || (position < 0 || position >= data.size())) {
            return null;
        }

        OfflinePage page = data.remove(position);
        repository.remove(page);

        if (data.isEmpty()) {
            emptyState.setValue(true);
        }

        return page;
    }

    public void searchPages(String query) {
        Timber.d("search offline pages by: %s", query);

        // A null or empty query reloads the full list instead of searching.
        if (query == null || query.length() == 0) {
            loadOfflinePages();
        } else {
            Single.fromCallable(() -> queryPages(query))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromPublisher(this))
                    .subscribe(this::onSearchResults, Timber::e);
        }
    }
}
