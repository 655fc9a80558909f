/*
 * Lists stored suggestions in two groups, type 1 first and type 2 second, each under its own
 * header row, and opens TemplateEditFragment to create or edit one. reload fetches the suggestions
 * on an IO thread. buildSuggestionItems then rebuilds the rows and keyToName, which maps row ids
 * back to suggestion ids for the click handlers. Adding asks for a type first, and a long-press
 * offers edit or delete. An editor result carrying a "sug_result" value triggers a reload.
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
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ItemLongClickListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.copilot.CopilotRepository;
import app.copilot.CopilotSuggestion;
import app.flags.ReaderSettings;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.rx.bind.Observables;
import app.ui.fragment.PlaceholderListFragment;

import mark.viz.gp.R;

import timber.log.Timber;

public class SuggestionListFragment extends PlaceholderListFragment {

    /**
     * Row id, the hash of a suggestion id, mapped back to that id; header rows have no entry.
     */
    public final Map<Integer, String> keyToName = new HashMap<>();
    public ItemAdapter adapter;
    public ReaderSettings prefs;
    public CopilotRepository store;

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str005b));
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
        // TextItem2 rows are group headers and get no click listeners.
        adapter.register(TextItem2.class, new TextItemBinder2());

        ItemBinder suggestions = new ActionItemAdapter();
        suggestions.setClickListener((ItemClickListener<ListItem>) this::onSuggestionClick);
        suggestions.setLongClickListener((ItemLongClickListener<ListItem>) this::onSuggestionLongClick);
        adapter.register(ListItem.class, suggestions);
        recyclerView.setAdapter(adapter);
        reload();
    }

    private void onAddClicked(View view) {
        openSuggestion(view, null);
    }

    public final void reload() {
        // Loads on an IO thread and delivers to onSuggestionsLoaded on the main thread; errors are
        // only logged.
        Observable.fromCallable(this::loadSuggestions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(r -> onSuggestionsLoaded(r), Timber::e);
    }

    private List loadSuggestions() {
        return store.getSuggestions();
    }

    private void onSuggestionsLoaded(List list) {
        List<Object> items = buildSuggestionItems(list);
        updateAdapter(items);

        // The placeholder depends on the raw list, so it shows only when the store returned no
        // suggestions at all.
        setShowPlaceholder(list.isEmpty());
    }

    public final void updateAdapter(List<Object> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    private void onSuggestionClick(View view, int pos, ListItem item) {
        int id = item.getId();
        String name = keyToName.get(id);
        openSuggestion(null, name);
    }

    private boolean onSuggestionLongClick(View view, int pos, ListItem item) {
        int id = item.getId();
        String name = keyToName.get(id);
        Timber.d("long click for: %s", name);

        String[] actions = {
                getString(R.string.str0018),
                getString(R.string.str0013),
        };

        DialogBuilder.create(getContext())
                .setItems2(actions, (parent, v, which, l) -> onActionPicked(name, parent, v, which, l))
                .showAsDropDown(view);
        return true;
    }

    private void onActionPicked(String name, AdapterView parent, View view, int which, long id) {
        if (which == 0) {
            openSuggestion(null, name);
        } else {
            // Any index other than 0 deletes the suggestion.
            verifySuggestion(name);
        }
    }

    public final void verifySuggestion(String id) {
        // Calls deleteSuggestionById on an IO thread, then reloads on the main thread whatever
        // Boolean comes back.
        Observable.fromCallable(() -> isSuggestionSaved(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(r -> onSuggestionChecked(r), Timber::e);
    }

    private Boolean isSuggestionSaved(String id) {
        return store.deleteSuggestionById(id);
    }

    private void onSuggestionChecked(Boolean result) {
        reload();
    }

    public final void openSuggestion(View view, String id) {
        // Registered before either the type picker or the editor is shown; onResult clears it
        // after the first result.
        getParentFragmentManager().setFragmentResultListener(
                "sug_result",
                this,
                (String requestKey, Bundle result) -> onResult(requestKey, result)
        );

        // Only the add button passes a null id, and it also supplies the anchor view for the
        // dropdown; row clicks pass a null view with a known id and take the else branch.
        if (id == null) {
            String[] items = {
                    getString(R.string.str0323),
                    getString(R.string.str0205),
            };
            DialogBuilder.create(getContext())
                    .setItems2(items, (parent, v, which, l) -> onTypePicked(parent, v, which, l))
                    .showAsDropDown(view);
        } else {
            FragmentUtils.replaceWithTag(this, TemplateEditFragment.class,
                    TemplateEditFragment.createIdArgs(id), null);
        }
    }

    private void onResult(String requestKey, Bundle result) {
        // Reads the value under "sug_result" inside the bundle, defaulting to null, and reloads
        // only when one is present.
        String id = result.getString("sug_result", null);
        if (id != null) reload();
        getParentFragmentManager().clearFragmentResultListener("sug_result");
    }

    private void onTypePicked(AdapterView parent, View view, int which, long id) {
        // Picker index 0 maps to type 1 and any other index to type 2, the same order as the two
        // headers in buildSuggestionItems.
        int type = (which == 0 ? 1 : 2);
        FragmentUtils.replaceWithTag(this, TemplateEditFragment.class,
                TemplateEditFragment.createTypeArgs(type), null);
    }

    public final List<Object> buildSuggestionItems(List<CopilotSuggestion> list) {
        List<Object> items = new ArrayList<>();
        // Counts type-1 rows; subCount then marks the index where the second header belongs.
        int bodyCount = 0;
        keyToName.clear();
        for (CopilotSuggestion entry : list) {
            if (entry.getType() == 1) {
                int id = entry.getId().hashCode();
                keyToName.put(id, entry.getId());
                ListItem item = new ListItem(id, entry.getName());
                items.add(item);
                bodyCount++;
            }
        }
        int subCount = bodyCount;
        // For example, two type-1 and three type-2 suggestions give header 1 at index 0, two rows,
        // and subCount 3.
        if (bodyCount > 0) {
            items.add(0, new TextItem2(getString(R.string.str0323)));
            subCount++;
        }

        // Entries whose type is neither 1 nor 2 are skipped by both loops and get no row.
        for (CopilotSuggestion entry : list) {
            if (entry.getType() == 2) {
                int id = entry.getId().hashCode();
                keyToName.put(id, entry.getId());
                ListItem item = new ListItem(id, entry.getName());
                items.add(item);
            }
        }
        // Continuing the example, size 6 is greater than 3, so header 2 goes at index 3. With no
        // type-2 rows the size equals subCount and no second header is added. With no type-1 rows
        // subCount is 0, and header 2 goes first.
        if (items.size() > subCount) {
            items.add(subCount, new TextItem2(getString(R.string.str0205)));
        }
        return items;
    }
}
