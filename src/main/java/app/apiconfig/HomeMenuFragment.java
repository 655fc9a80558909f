/*
 * Shows a two-row menu: the first row names the model of the backend currently chosen in reader
 * settings, and the rows open the backend list and the suggestion list. refresh first renders the
 * menu with no backend. If a saved name exists, it then looks that backend up on an IO thread and
 * renders the menu again on the main thread with the backend's model. Both renders go through
 * submitItems, which diffs the new rows against the adapter's current list.
 */
package app.apiconfig;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Optional;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.util.FragmentUtils;
import app.progress.TopBar;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.copilot.ChatBackend;
import app.copilot.CopilotRepository;
import inject.AppComponent2;
import app.rx.bind.Observables;
import app.flags.ReaderSettings;
import app.ui.fragment.PlaceholderListFragment;

import mark.viz.gp.R;

import timber.log.Timber;

public class HomeMenuFragment extends PlaceholderListFragment {

    public ItemAdapter adapter;
    public CopilotRepository store;
    public ReaderSettings prefs;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // ItemListFragment can change the selected backend through setOutputPath while this
        // fragment is hidden, so the menu is rebuilt each time the fragment is shown again.
        if (!hidden) refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = AppComponent2.getReaderSettings();
        store = AppComponent2.getCopilotRepository();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ViewStyles.styleEdgeEffect(recyclerView);

        adapter = new ItemAdapter(Collections.emptyList());
        adapter.register(TextItem2.class, new TextItemBinder2());

        ItemBinder actions = new ActionItemAdapter();
        // Clicks are routed by the id each row gets in buildMenu, not by its position.
        actions.setClickListener((ItemClickListener<ListItem>) this::onMenuItemClick);
        adapter.register(ListItem.class, actions);
        recyclerView.setAdapter(adapter);
        refresh();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItemFromResource(topBar, R.string.str005d);
    }

    private void onMenuItemClick(View view, int pos, ListItem item) {
        int id = item.getId();
        // Ids 1 and 2 match the two rows built in buildMenu; any other id does nothing.
        if (id == 1) {
            FragmentUtils.replaceWithClass(this, ItemListFragment.class);
        } else if (id == 2) {
            FragmentUtils.replaceWithClass(this, SuggestionListFragment.class);
        }
    }

    public final void refresh() {
        // Renders the fallback text at once, so the first row is visible before the backend lookup
        // finishes.
        List<Object> temp = buildMenu(null);
        submitItems(temp);

        String key = prefs.getOutputPath();
        // With no saved name the fallback row stays and no lookup is made.
        if (key == null || key.isEmpty()) return;

        Observable.fromCallable(() -> loadEntry(key))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(r -> onEntryLoaded(r), Timber::e);
    }

    /**
     * RxJava 3 does not allow fromCallable to emit null, so a name with no stored backend is
     * carried as an empty Optional instead.
     */
    private Optional<ChatBackend> loadEntry(String id) {
        ChatBackend entry = store.getProvider(id);
        return Optional.ofNullable(entry);
    }

    private void onEntryLoaded(Optional<ChatBackend> result) {
        ChatBackend entry = result.orElse(null);
        List<Object> menu = buildMenu(entry);
        submitItems(menu);
    }

    public final void submitItems(List<Object> menu) {
        // The diff is computed against the old list before setItems replaces it and dispatched
        // afterwards, so the adapter's notifications describe the change from old rows to new.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), menu));
        adapter.setItems(menu);
        result.dispatchUpdatesTo(adapter);
    }

    public final List<Object> buildMenu(ChatBackend entry) {
        List<Object> menu = new ArrayList<>();
        // With no backend, a fixed string resource is shown in place of a model name.
        String model = (entry == null ? getString(R.string.str0227) : entry.getModel());
        menu.add(new ListItem(1, getString(R.string.str005c), model));
        menu.add(new ListItem(2, getString(R.string.str005b)));
        return menu;
    }
}
