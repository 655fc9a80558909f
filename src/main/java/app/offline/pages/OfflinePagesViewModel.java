package app.offline.pages;

import androidx.lifecycle.LiveData;

import c.k.n_2;

import g.b.a.a.d.b_2;
import g.b.a.b.r;

import java.util.List;

import app.rx.bind.Observables;
import app.data.model.OfflinePage;
import app.download.store.DownloadList;

import mark.via.common.rx.AutoDisposeViewModel;

import o.a.a;

/**
 * Holds the offline page list and an empty flag as observable state; loads and searches run off
 * the calling thread and are tied to this model's lifetime through Observables.fromPublisher.
 */
public class OfflinePagesViewModel extends AutoDisposeViewModel {
    public final DownloadList repository;

    public final n_2<List<OfflinePage>> items = new n_2<>();
    public final n_2<Boolean> emptyState = new n_2<>();

    public boolean loaded = false;

    public OfflinePagesViewModel(DownloadList repository) {
        this.repository = repository;
    }

    private List<OfflinePage> loadPages() {
        // Passes whether a load has already finished, so the first call and later reloads can
        // reach the repository differently.
        return repository.load(loaded);
    }

    private void onPagesLoaded(List<OfflinePage> items) {
        // Set before publishing, so any load started after this one passes true.
        loaded = true;
        this.items.m(items);
        emptyState.m(items.isEmpty());
    }

    private List<OfflinePage> queryPages(String query) {
        return repository.search(query);
    }

    private void onSearchResults(List<OfflinePage> items) {
        this.items.m(items);
        emptyState.m(items.isEmpty());
    }

    public LiveData<List<OfflinePage>> getItems() {
        return items;
    }

    public LiveData<Boolean> getEmptyState() {
        return emptyState;
    }

    public void loadOfflinePages() {
        a.a("load offline pages");
        r.g(this::loadPages)
                .l(g.b.a.i.a.b())
                .j(b_2.b())
                .m(Observables.fromPublisher(this))
                .a(this::onPagesLoaded, a::d);
    }

    public OfflinePage removePage(int position) {
        List<OfflinePage> data = items.e();
        // Returns null for an unloaded list or an out-of-range position instead of throwing.
        if (data == null || (position < 0 || position >= data.size())) {
            return null;
        }

        // Mutates the list already held by items in place without calling m, so observers get no
        // new list; only the empty flag is republished.
        OfflinePage page = data.remove(position);
        repository.remove(page);

        if (data.isEmpty()) {
            emptyState.m(true);
        }

        return page;
    }

    public void searchPages(String query) {
        a.a("search offline pages by: %s", query);

        // A null or empty query falls back to a full load rather than searching for the empty
        // string.
        if (query == null || query.length() == 0) {
            loadOfflinePages();
        } else {
            r.g(() -> queryPages(query))
                    .l(g.b.a.i.a.b())
                    .j(b_2.b())
                    .m(Observables.fromPublisher(this))
                    .a(this::onSearchResults, a::d);
        }
    }
}
