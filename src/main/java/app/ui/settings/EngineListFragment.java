/*
 * Lists search engines with a check mark on the selected one and lets the user pick, add, edit or
 * delete engines. loadEngines fills the adapter from the built-in list plus entries from the
 * history store's sync store. The selected id is kept both in selectedId and in prefs through
 * getOpacity/setOpacity. Adding and editing open EngineEditFragment and wait for an
 * "engine_result" fragment result, after which reloadEngine fetches that engine off the main
 * thread and inserts or updates its row.
 */
package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import app.util2.SearchEngines;
import app.rx.bind.Observables;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.storage.sync.SearchEngine;
import inject.AppComponent2;
import app.theme.ThemeDrawables;
import app.dialog.DialogBuilder;
import app.ui.itemlist.CheckItemView;
import app.progress.TopBar;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.ui.util.FragmentUtils;
import mark.viz.gp.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class EngineListFragment extends PlaceholderListFragment {
    public BaseAdapter2<SearchEngine> engineAdapter;
    public ReaderSettings prefs;
    public HistoryStore engineManager;
    /**
     * Replaced by the stored id in loadEngines, which onViewCreated calls once the adapter is set
     * up.
     */
    public int selectedId = -999;

    /**
     * Static accessor the anonymous adapter's bindItem uses to read the current selection.
     */
    public static int getSelectedId(EngineListFragment fragment) {
        return fragment.selectedId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        engineAdapter = new BaseAdapter2<SearchEngine>(Collections.emptyList()) {

            @Override
            public View createView(Context context, ViewGroup parent) {
                CheckItemView view = new CheckItemView(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
                return view;
            }

            @Override
            public void bindItem(ItemViewHolder holder, SearchEngine item, int position) {
                // Checked only where the row id equals the selection, so after a selection change
                // both the old and new rows must be re-bound with notifyItemChanged.
                holder.setChecked2(CheckItemView.checkId, getSelectedId(EngineListFragment.this) == item.getId());
                holder.setText2(CheckItemView.titleId, item.getName());
                holder.setVisible(CheckItemView.subtitleId, false);
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        engineAdapter.setClickListener((itemView, position) -> onItemClick(itemView, position));
        engineAdapter.setLongClickListener((itemView, position) -> onItemLongClick(itemView, position));
        recyclerView.setAdapter(engineAdapter);

        // Both must be set before loadEngines, which reads prefs and engineManager.
        prefs = AppComponent2.getReaderSettings();
        engineManager = AppComponent2.getHistoryStore();

        loadEngines();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        MenuItemHelper.setupItemFromResource(topBar, R.string.str02bb);
        TopBar.TopBarItem item = new TopBar.TopBarItem(1, 1,
                ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328),
                getString(R.string.str0022));
        // The add action opens the editor with id 0 instead of an existing engine's id.
        topBar.addMenuItem(item, v -> onAddClick(v));
    }

    private void onAddClick(View v) {
        showEngineDialog(0);
    }

    public final void showEngineDialog(int engineId) {
        // The listener is registered before navigating so the editor's result reaches
        // onEngineResult, scoped to this fragment's lifecycle.
        getParentFragmentManager().setFragmentResultListener("engine_result", this, (requestKey, arg) -> onEngineResult(requestKey, arg));
        FragmentUtils.replaceWithTag(this, EngineEditFragment.class, EngineEditFragment.newArguments(engineId), null);
    }

    private void onEngineResult(String requestKey, Bundle arg) {
        // A missing or non-positive id triggers no reload; the listener is cleared either way, so
        // each opened editor delivers at most one handled result.
        int engineId = arg.getInt("engine_result", 0);
        if (engineId > 0) {
            reloadEngine(engineId);
        }
        getParentFragmentManager().clearFragmentResultListener("engine_result");
    }

    private boolean onItemLongClick(View view, int position) {
        SearchEngine engine = engineAdapter.getItem(position);
        final int engineId = engine.getId();
        // Only engines with a positive id get the edit/delete menu. Returning false leaves the
        // long click unconsumed.
        if (engineId > 0) {
            String[] options = {getString(R.string.str0018), getString(R.string.str0013)};
            DialogBuilder.create(requireContext())
                    .setItems2(options, (dialog, itemView, which, id) -> onEngineMenuItem(engineId, position, dialog, itemView, which, id))
                    .showAsDropDown(view);
        }
        return false;
    }

    private void onEngineMenuItem(int engineId, int position, AdapterView dialog, View itemView, int which, long id) {
        // Option 0 edits; any other option deletes.
        if (which == 0) {
            showEngineDialog(engineId);
        } else {
            // When the selected engine is deleted, the selection first moves to the default engine
            // so the stored choice does not keep the removed id.
            if (engineId == selectedId) {
                // the selected engine is deleted, fall back to the default one
                int defaultId = SearchEngines.getDefaultEngineId();
                // The search skips the row being deleted; if no other row has the default id,
                // index 0 is used.
                int defaultIndex = 0;
                int count = engineAdapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    if (i != position) {
                        SearchEngine engine = engineAdapter.getItem(i);
                        if (engine.getId() == defaultId) {
                            defaultIndex = i;
                            break;
                        }
                    }
                }

                SearchEngine engine = engineAdapter.getItem(defaultIndex);
                selectEngine(engine);
                engineAdapter.notifyItemChanged(defaultIndex);
            }

            // Storage is updated first, then the row is removed; position is still valid because
            // the fallback above only re-binds a row.
            engineManager.getSyncStore().delete(engineId);
            engineAdapter.removeItem(position);
        }
    }

    private void onItemClick(View view, int position) {
        // oldIndex is -1 when the selected id is not listed, and then only the tapped row is
        // redrawn.
        int oldIndex = findPosition(selectedId);
        if (oldIndex == position) {
            return;
        }

        SearchEngine item = engineAdapter.getItem(position);
        selectEngine(item);
        if (oldIndex >= 0) {
            engineAdapter.notifyItemChanged(oldIndex);
        }
        engineAdapter.notifyItemChanged(position);
    }

    /**
     * Linear scan by id; returns the first matching index or -1.
     */
    public final int findPosition(int engineId) {
        int count = engineAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            SearchEngine e = engineAdapter.getItem(i);
            if (e.getId() == engineId) {
                return i;
            }
        }
        return -1;
    }

    public final void loadEngines() {
        // getOpacity holds the selected engine id here.
        selectedId = prefs.getOpacity();

        List<SearchEngine> engines = SearchEngines.getEngineList(requireContext());
        // Stored engines are appended after the built-in list, so they appear at the end.
        engines.addAll(engineManager.getSyncStore().getAll(2));

        engineAdapter.setItems(engines);
    }

    public final void selectEngine(SearchEngine engine) {
        selectedId = engine.getId();
        // setFontFamilyName gets the engine's value only for ids SearchEngines accepts; the id
        // itself is stored in every case.
        if (SearchEngines.isValidEngineId(selectedId)) {
            prefs.setFontFamilyName(engine.getValue());
        }
        prefs.setOpacity(selectedId);
    }

    public final void reloadEngine(final int engineId) {
        // Skips when the view was never created, since engineAdapter is assigned in onViewCreated.
        if (engineAdapter == null) {
            return;
        }

        // The position is looked up on the main thread before the io-thread load; the result is
        // bound to the view lifecycle owner, and load errors are only logged.
        final int position = findPosition(engineId);
        Maybe.fromCallable(() -> loadEngine(engineId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(engine -> applyEngine(position, engineId, engine), Timber::w);
    }

    private SearchEngine loadEngine(int engineId) {
        return engineManager.getSyncStore().getById(engineId);
    }

    private void applyEngine(int position, int engineId, SearchEngine engine) {
        // A negative position means the engine was not listed yet: it is appended and scrolled
        // into view. Otherwise the row is replaced, and if it is the selected engine, selectEngine
        // runs again so prefs get its new value.
        if (position < 0) {
            int count = engineAdapter.getItemCount();
            engineAdapter.addItem(count, engine);
            recyclerView.smoothScrollToPosition(count);
        } else {
            engineAdapter.updateItem(position, engine);
            if (selectedId == engineId) {
                selectEngine(engine);
            }
        }
    }
}
