/*
 * Backs the tabs screen: pages history rows from HistoryStore into a list, searches and deletes
 * them, and gathers the URLs the user chooses to open. Paging keeps tabCount as the offset of the
 * next getRange, reset to 0 whenever the list is cleared and reloaded after bulk deletes,
 * deleteSince or an empty search. Repository work runs on the io scheduler and results are applied
 * on the main thread, bound to this view model through Observables.fromPublisher. One-shot events
 * (page id, finish, empty hint, refresh) and state holders (page selection, gestures, items,
 * loading) are exposed as LiveData; TabsFragment reads the opened tabs through getTabs when it is
 * destroyed.
 */
package app.tabs4;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

import app.bookmark.BookmarkStore;
import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.rx.bind.Observables;
import app.ui2.SingleEventLiveData;
import app.url.state.UrlEntry;
import app.util2.UiThreads;

import mark.via.common.rx.AutoDisposeViewModel;

public class TabsViewModel extends AutoDisposeViewModel {

    private final SingleEventLiveData<Integer> pageIdEvent = new SingleEventLiveData<>();
    public LiveData<Integer> pageIdLive = pageIdEvent;

    private final SingleEventLiveData<Void> finishEvent = new SingleEventLiveData<>();
    public LiveData<Void> finishLive = finishEvent;

    private final SingleEventLiveData<Void> emptyEvent = new SingleEventLiveData<>();
    public LiveData<Void> emptyLive = emptyEvent;

    private final MutableLiveData<Integer> pageSelection = new MutableLiveData<>();
    public LiveData<Integer> pageSelectionLive = pageSelection;

    private final SingleEventLiveData<String> titleEvent = new SingleEventLiveData<>();
    public LiveData<String> titleLive = titleEvent;

    private final SingleEventLiveData<Void> refreshEvent = new SingleEventLiveData<>();
    public LiveData<Void> refreshLive = refreshEvent;

    private final MutableLiveData<Boolean> gestureEnabled = new MutableLiveData<>();
    public LiveData<Boolean> gestureEnabledLive = gestureEnabled;

    private final MutableLiveData<List<HistoryItem>> tabItems = new MutableLiveData<>();
    public LiveData<List<HistoryItem>> tabItemsLive = tabItems;

    /**
     * True after a page load that filled its limit, meaning more rows may follow; false once a
     * short page, a search or a delete settles the list.
     */
    private final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public LiveData<Boolean> loadingStateLive = loadingState;

    /**
     * URLs chosen for opening, each with its where value; getTabs hands out this same list.
     */
    private final List<UrlEntry> tabs = new ArrayList<>();

    private final HistoryStore repository;
    /**
     * Offset for the next getRange call, equal to the number of paged rows held.
     */
    private int tabCount = 0;

    public TabsViewModel(HistoryStore repository, BookmarkStore cache, ReaderSettings settings) {
        this.repository = repository;
    }

    public void deleteSince(long time) {
        Single.fromCallable(() -> deleteSinceSync(time))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(count -> onDeletedSince(count), Timber::e);
    }

    private Integer deleteSinceSync(long time) {
        return repository.deleteSince(time);
    }

    /**
     * The deleted count is ignored: the list is emptied and paging restarts at offset 0.
     */
    private void onDeletedSince(Integer count) {
        tabCount = 0;
        tabItems.setValue(new ArrayList<>());
        loadingState.setValue(false);
        loadFirstPage();
    }

    /**
     * Loads the 120 rows after those already loaded, so the first page only when none are; the
     * history list's load-more trigger calls it for the next page.
     */
    public void loadFirstPage() {
        loadPages(120);
    }

    public void loadPages(int limit) {
        Single.fromCallable(() -> loadPage(limit))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(list -> onPageLoaded(limit, list), Timber::e);
    }

    private List loadPage(int limit) {
        return repository.getRange(tabCount, limit);
    }

    private void onPageLoaded(int limit, List list) {
        // An empty page leaves existing rows untouched but makes sure observers get at least an
        // empty list, and stops further loading.
        if (list.isEmpty()) {
            if (tabItems.getValue() == null) {
                tabItems.setValue(new ArrayList<>());
            }
            loadingState.setValue(false);
            return;
        }

        List<HistoryItem> values = new ArrayList<>();
        if (tabItems.getValue() != null) {
            values.addAll(tabItems.getValue());
        }
        values.addAll(list);
        tabCount = values.size();

        tabItems.setValue(values);
        // A full page, e.g. 120 rows for a limit of 120, suggests more rows; 50 rows for 120 ends
        // paging.
        loadingState.setValue(list.size() >= limit);
    }

    public void search(String keyword) {
        // A null or empty keyword leaves search mode by clearing the list and loading from offset
        // 0 again.
        if (keyword == null || keyword.isEmpty()) {
            tabCount = 0;
            tabItems.setValue(new ArrayList<>());
            loadFirstPage();
            return;
        }

        Single.fromCallable(() -> searchItems(keyword))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(list -> onSearchLoaded(list), Timber::e);
    }

    private List searchItems(String keyword) {
        return repository.findByPrefix(keyword, 1024);
    }

    private void onSearchLoaded(List list) {
        loadingState.setValue(false);
        tabItems.setValue(list);
    }

    public boolean removeItems(int[] indices, boolean remove) {
        List<HistoryItem> items = tabItems.getValue() == null ? null : tabItems.getValue();
        if (items == null || indices == null || indices.length == 0 || indices.length > items.size()) {
            return false;
        }

        tabCount -= indices.length;

        int[] ids = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            // Indices are applied in array order to the shrinking list, so each one counts
            // positions after the earlier removals; e.g. {0, 0} removes the first two rows.
            ids[i] = items.remove(indices[i]).getId();
        }

        // Recreate only when the list is now empty and remove is false: the rows are then deleted
        // and the list reloaded from offset 0.
        boolean recreate = !remove && items.isEmpty();
        removeRecords(ids, recreate);

        // Returns true only when rows were removed and some remain; an emptied list is reposted as
        // a new empty list, or reloaded in the recreate case, and both give false.
        if (!recreate && items.isEmpty()) {
            tabItems.setValue(new ArrayList<>());
            return false;
        }
        return !recreate;
    }

    public HistoryItem removeItem(int index) {
        List<HistoryItem> items = tabItems.getValue();
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        }

        // The row is taken out of the held list in place; deletion from the store is handed to
        // UiThreads.runInBackground and not awaited.
        tabCount--;
        HistoryItem item = items.remove(index);
        deleteRecord(item.getId());

        // The emptied list is set again so observers learn of the change, and null is returned as
        // for a bad index.
        if (items.isEmpty()) {
            tabItems.setValue(items);
            return null;
        }

        return item;
    }

    /**
     * Without recreate the delete is fire-and-forget; with it, loading is turned off first and the
     * list is rebuilt only after the store confirms the delete.
     */
    private void removeRecords(int[] ids, boolean shouldRecreate) {
        if (!shouldRecreate) {
            UiThreads.runInBackground(() -> deleteItems(ids));
            return;
        }

        loadingState.setValue(false);
        Single.fromCallable(() -> deleteItemsSync(ids))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(result -> onItemsDeleted(result), Timber::w);
    }

    private void deleteRecord(int id) {
        UiThreads.runInBackground(() -> deleteItem(id));
    }

    private void deleteItems(int[] ids) {
        repository.deleteByIds(ids);
    }

    private Boolean deleteItemsSync(int[] ids) {
        repository.deleteByIds(ids);
        return true;
    }

    private void onItemsDeleted(Boolean result) {
        tabCount = 0;
        tabItems.setValue(new ArrayList<>());
        loadingState.setValue(false);
        loadFirstPage();
    }

    private void deleteItem(int id) {
        repository.deleteHistoryById(id);
    }

    public void setPageSelection(int page) {
        pageSelection.setValue(page);
    }

    public void openUrl(String url, int where) {
        if (url == null || url.isEmpty()) {
            return;
        }

        addTab(url, where);

        // where 2 raises the empty event, any other where closes the screen; a null or empty URL
        // is dropped before either.
        if (where != 2) {
            finishEvent.setNullValue();
        } else {
            emptyEvent.setNullValue();
        }
    }

    private void addTab(String url, int where) {
        UrlEntry entry = new UrlEntry(url, where);

        // indexOf uses UrlEntry equality, so a matching entry keeps its place and only takes the
        // new where value instead of being added again.
        int index = tabs.indexOf(entry);
        if (index >= 0) {
            tabs.get(index).setWhere(where);
        } else {
            tabs.add(entry);
        }
    }

    public void openItem(int index, int where) {
        List<HistoryItem> items = tabItems.getValue();
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }

        openUrl(items.get(index).getUrl(), where);
    }

    public String getUrl(int index) {
        List<HistoryItem> items = tabItems.getValue();
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        }

        return items.get(index).getUrl();
    }

    public void openTabs(List<UrlEntry> tabs) {
        boolean shouldFinish = false;
        for (UrlEntry tab : tabs) {
            // One tab with where 0 or 1 is enough to close the screen, e.g. wheres {2, 1}; {2, 2}
            // only raises the empty event.
            if (!shouldFinish && (tab.getWhere() == 1 || tab.getWhere() == 0)) {
                shouldFinish = true;
            }
            addTab(tab.getUrl(), tab.getWhere());
        }

        if (shouldFinish) {
            finishEvent.setNullValue();
        } else {
            emptyEvent.setNullValue();
        }
    }

    public List<UrlEntry> getTabs() {
        return this.tabs;
    }

    public void setGestureEnabled(boolean enabled) {
        gestureEnabled.setValue(enabled);
    }

    public void fireRefresh() {
        refreshEvent.setNullValue();
    }

    public boolean deleteTabItem(HistoryItem item) {
        OptionFlags.getInstance().setSansSerif(true);

        return repository.insert(item) > 0;
    }

    public Single<List<Pair<Long, Integer>>> loadDailyCounts() {
        return Single.fromCallable(() -> repository.getIdAndCounts())
                .map(items -> {
                    // The raw offset is turned from milliseconds to seconds; today is the UTC
                    // second at which the local day starts, e.g. offset 3600 and now 90000 give
                    // (93600 / 86400) * 86400 - 3600 = 82800.
                    long offset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
                    long today = (System.currentTimeMillis() / 1000 + offset)
                            / (60 * 60 * 24) * (60 * 60 * 24) - offset;

                    // Slot 0 keeps the first entry; the others sum the later entries
                    // since today, yesterday, six days before today and all time
                    int[] counts = new int[5];
                    // Expects at least one entry: with none, get(0) throws and the Single fails.
                    counts[0] = items.get(0).second;
                    long[] timestamps = {
                            items.get(0).first,
                            today,
                            today - 60 * 60 * 24,
                            today - 60 * 60 * 24 * 6,
                            0
                    };

                    // Each later entry is added to every slot whose start it reaches, so one from
                    // today counts in slots 1 to 4, and slot 4 takes each entry with a
                    // non-negative timestamp.
                    for (int i = 1, itemsLength = items.size(); i < itemsLength; i++) {
                        for (int key = 1; key < 5; key++) {
                            if (items.get(i).first >= timestamps[key]) {
                                counts[key] += items.get(i).second;
                            }
                        }
                    }

                    List<Pair<Long, Integer>> results = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        // Results pair each slot's start time with its count, slot 0 holding the
                        // first entry's own key and value.
                        results.add(new Pair<>(timestamps[i], counts[i]));
                    }
                    return results;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
