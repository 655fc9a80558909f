/*
 * Lists the stored chat backends as checkable rows, with a leading row that stands for no
 * selection, and stores the clicked backend's name in reader settings as the selected one. reload
 * fetches the backends on an IO thread. buildItems then maps each row id back to its backend name
 * through keyToName and checks the row that matches selectedName, and updateAdapter diffs the
 * result into the adapter. A long-press offers edit or delete. Adding or editing opens
 * ApiConfigFragment, and a returned result carrying an id triggers a reload. The click handlers
 * rely on keyToName as last rebuilt by buildItems.
 */
package app.apiconfig;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.DialogBuilder;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.CheckItemBinder;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ItemLongClickListener;
import app.ui.itemlist.SimpleItem;
import app.ui.util.FragmentUtils;
import app.progress.TopBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.copilot.ChatBackend;
import app.copilot.CopilotRepository;
import app.copilot.CopilotUtils;
import app.flags.ReaderSettings;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.rx.bind.Observables;
import app.util2.ViewStyles;
import app.util2.MenuItemHelper;
import app.ui.fragment.PlaceholderListFragment;

import mark.viz.gp.R;

import timber.log.Timber;

public class ItemListFragment extends PlaceholderListFragment {

    public ItemAdapter adapter;
    /**
     * Maps a row id, which is the hash of a backend name, back to that name; buildItems never puts
     * the leading row's id 0 here.
     */
    public final Map<Integer, String> keyToName = new HashMap<>();
    /**
     * Re-read from settings on every load; null or empty both mean nothing is selected.
     */
    public String selectedName = null;
    public ReaderSettings prefs;
    public CopilotRepository store;

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItemFromResource(topBar, R.string.str005c);
        topBar.addMenuItem(new TopBar.TopBarItem(1, 1,
                        ThemeDrawables.getIcon(getContext(), R.drawable.draw001e, R.string.str0328),
                        getString(R.string.str0022)),
                this::onAddClicked);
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
        ItemBinder base = new CheckItemBinder();
        base.setClickListener((ItemClickListener<SimpleItem>) this::onItemClick);
        base.setLongClickListener((ItemLongClickListener<SimpleItem>) this::onItemLongClick);
        adapter.register(SimpleItem.class, base);
        recyclerView.setAdapter(adapter);
        reload();
    }

    private void onAddClicked(View view) {
        openItem(null);
    }

    public final void reload() {
        // Loads on an IO thread and delivers to onItemsLoaded on the main thread; errors are only
        // logged.
        Observable.fromCallable(this::loadItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onItemsLoaded, Timber::e);
    }

    private List loadItems() {
        return store.getProviders();
    }

    private void onItemsLoaded(List items) {
        // Read again on each load so the check marks follow the setting even if it was changed
        // elsewhere.
        selectedName = prefs.getOutputPath();
        updateAdapter(buildItems(items));
    }

    public final void select(String value) {
        boolean targetNull = (value == null);
        boolean currentNull = (selectedName == null);
        // When clearing, a current value of null or empty counts as already cleared. For example,
        // selectedName "" with value null returns early, while value "a" with selectedName null
        // stores "a" and reloads so the check marks move.
        boolean same =
                targetNull ? currentNull || selectedName.isEmpty() : value.equals(selectedName);
        if (same) return;
        prefs.setOutputPath(value);
        reload();
    }

    public final void updateAdapter(List<Object> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    private void onItemClick(View view, int pos, SimpleItem item) {
        int id = item.getId();
        // The leading row has id 0, which buildItems does not map, so clicking it yields null and
        // clears the selection.
        String value = keyToName.get(id);
        select(value);
    }

    private boolean onItemLongClick(View view, int pos, SimpleItem item) {
        // Position 0 is the leading no-selection row, which has no backend to edit or delete, so
        // no menu is shown and the press is not consumed.
        if (pos == 0) return false;

        int id = item.getId();
        String key = keyToName.get(id);

        String[] actions = {
                getString(R.string.str0018),
                getString(R.string.str0013),
        };

        DialogBuilder.create(getContext())
                .setItems2(actions, (parent, v, which, l) -> onActionPicked(key, parent, v, which, l))
                .showAsDropDown(view);
        return true;
    }

    /**
     * Action 0 opens the editor; any other index deletes the backend through deleteBackend.
     */
    private void onActionPicked(String key, AdapterView parent, View view, int which, long id) {
        if (which == 0) {
            openItem(key);
        } else {
            deleteBackend(key);
        }
    }

    public final void deleteBackend(String key) {
        // Deletes on an IO thread, then onBackendDeleted runs on the main thread regardless of the
        // returned Boolean.
        Observable.fromCallable(() -> deleteStoredBackend(key))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(r -> onBackendDeleted(key, r), Timber::e);
    }

    private Boolean deleteStoredBackend(String key) {
        return store.deleteProviderById(key);
    }

    /**
     * If the deleted entry is the selected one, the selection is reset to null, which also
     * reloads; otherwise only a reload is needed.
     */
    private void onBackendDeleted(String key, Boolean result) {
        if (key.equals(selectedName)) select(null);
        else reload();
    }

    public final List<Object> buildItems(List<ChatBackend> list) {
        List<Object> items = new ArrayList<>();
        keyToName.clear();
        boolean found = false;
        for (ChatBackend entry : list) {
            // Row ids are derived from backend names, so a row keeps its id across reloads and
            // DiffCallback can match it.
            int id = entry.getName().hashCode();
            keyToName.put(id, entry.getName());
            boolean checked = entry.getName().equals(selectedName);
            if (checked) found = true;
            SimpleItem item = new SimpleItem(id, entry.getModel(), checked);
            items.add(item);
        }

        // The leading row is checked only when no backend matched. For example, selectedName "b"
        // with backends "a" and "c" leaves found false, so row 0 is checked and selectedName
        // becomes null.
        SimpleItem disable =
                new SimpleItem(0, getString(R.string.str0227), !found);
        items.add(0, disable);

        // Only this field is cleared; the stored setting keeps the missing name until select
        // writes a new one.
        if (!found && selectedName != null) selectedName = null;
        return items;
    }

    public final void openItem(String key) {
        // Registered before navigating so that the editor's result reaches onResult, which removes
        // the listener again after the first result.
        getParentFragmentManager().setFragmentResultListener(
                "result",
                this,
                (String requestKey, Bundle result) -> onResult(requestKey, result)
        );

        if (key == null) {
            String[] order = CopilotUtils.getProviderOrder();
            // With no provider types to choose from, the editor opens with null arguments instead
            // of showing a picker.
            if (order.length == 0) {
                FragmentUtils.replaceWithTag(this, ApiConfigFragment.class,
                        ApiConfigFragment.buildArguments(null), null);
                return;
            }

            String[] items = new String[order.length];
            for (int i = 0; i < order.length; i++) {
                ChatBackend temp = CopilotUtils.createProvider(order[i]);
                // Each dialog entry is the model of a fresh provider of that type, or a fixed
                // string when createProvider returns null.
                items[i] = (temp == null ? getString(R.string.str0050) : temp.getModel());
            }

            DialogBuilder.create(getContext())
                    .setTitle2(R.string.str0022)
                    .setItems2(items, (parent, v, which, l) -> onOptionPicked(order, parent, v, which, l))
                    .show();
        } else {
            FragmentUtils.replaceWithTag(this, ApiConfigFragment.class,
                    ApiConfigFragment.buildArguments(key), null);
        }
    }

    private void onResult(String requestKey, Bundle result) {
        String id = result.getString("id");
        // Only a result carrying an "id" reloads the list, but the listener is cleared either way.
        if (id != null) reload();
        getParentFragmentManager().clearFragmentResultListener("result");
    }

    private void onOptionPicked(String[] order, AdapterView parent, View view, int which, long id) {
        // The dialog entries were built in the same order as order, so which indexes straight into
        // it.
        String key = order[which];
        FragmentUtils.replaceWithTag(this, ApiConfigFragment.class,
                ApiConfigFragment.buildArguments(key), null);
    }
}
