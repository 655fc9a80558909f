/*
 * Shows the stored password entries in a RecyclerView, sorted by name with a header row before
 * each name group, and lets the user search, open, copy and delete them. Repository reads run on
 * the io scheduler and their results come back to the main thread, where buildItems turns the
 * entries into rows and setItems applies them with a DiffUtil diff or a full refresh. One
 * SelectionManager holds the multi-selection; the entry binder, the drag-select listener and the
 * bottom bar actions all read or change it, and its listener keeps the action labels and states in
 * step. onViewCreated relies on the views and actions that createContentView assigns.
 */
package app.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.NaturalComparator;
import app.ui.fragment.BaseListFragment;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.list.selection.DragSelectTouchListener;
import app.util2.MenuItemHelper;
import app.tabs5.SearchPanel;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.ui.accounts.AccountBinder;
import app.ui.itemlist.DiffCallback;
import app.auth.BiometricAuthenticator;
import app.auth.FingerprintAuthenticator;
import app.auth.ToastAuthCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.itemlist.ItemAdapter;
import app.dialog.DialogBuilder;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.list.selection.SelectionStore;
import app.ui.list.SelectionManager;
import app.ui.util.ArrayUtils;
import app.ui.util.FragmentUtils;
import app.ui.util.LocaleUtils;
import app.ui.util.UiMessages;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.anchor.ViewAnchor;
import app.progress.TabBar;
import app.progress.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Searchable list of stored passwords, grouped by name, with multi-selection.
 */
public class ItemListFragment extends BaseListFragment {
    public TabBar.TabItem selectAllAction;
    public TabBar.TabItem deleteAction;
    public DragSelectTouchListener dragSelectListener;
    public PasswordRepository repository;
    public ItemAdapter adapter;
    public SearchPanel contentView;
    public EditText searchField;
    public RecyclerView recyclerView;
    public View searchContainer;
    /**
     * Last value given to setEmpty; it starts false, so a first call with false changes nothing on
     * screen.
     */
    public boolean empty;
    public TabBar actionBar;
    public TabBar.TabItem selectToggleAction;
    /**
     * Built when the fragment is constructed, with this fragment passed in; opening an entry and
     * copying its password both go through authenticate2 on it first.
     */
    public final BiometricAuthenticator authenticator = new FingerprintAuthenticator(this);
    /**
     * Holds the selection mode and the selected adapter positions; positions count header rows
     * too, so they index adapter.getItems() directly.
     */
    public final SelectionManager selection = new SelectionManager();

    private void onEntryClick(View view, int position, PasswordEntry entry) {
        // In selection mode a tap only toggles this row and redraws it; outside it, the editor
        // opens only after authenticate2 reports success.
        if (selection.isSelectionMode()) {
            selection.toggleSelection(position);
            adapter.notifyItemChanged(position);
            return;
        }
        String id = entry.getId();
        authenticator.authenticate2(getString(mark.viz.gp.R.string.a0p), getString(mark.viz.gp.R.string.str03ce), new ToastAuthCallback(requireContext()) {
            @Override
            public void onSuccess() {
                // Reaches openEditor through the static accessor from inside the anonymous
                // callback.
                ItemListFragment.accessOpenEditor(ItemListFragment.this, id);
            }
        });
    }

    private boolean onEntryLongClick(View view, int position, PasswordEntry entry) {
        // While selecting, a long press hands this position to the drag-select listener as
        // selected instead of opening the menu.
        if (selection.isSelectionMode()) {
            dragSelectListener.selectPosition(true, position);
            return true;
        }
        // Otherwise a dropdown anchored on the row offers three actions; onMenuItemClick receives
        // the chosen index, 0, 1 or 2, in the order of this array.
        DialogBuilder.create(requireContext())
                .setItems(new String[]{getString(mark.viz.gp.R.string.str00c0), getString(mark.viz.gp.R.string.str00be),
                getString(mark.viz.gp.R.string.str0013)}, (parent, itemView, which, id) -> onMenuItemClick(entry, parent, itemView, which, id)).showAsDropDown(view);
        return false;
    }

    private void onActionClick(View view, TabBar.TabItem action) {
        int actionId = action.getId();
        // Three bottom-bar actions share this handler and are told apart by the ids given in
        // createContentView: delete, the selection-mode toggle and select-all.
        if (actionId == mark.viz.gp.R.id.id00b0) {
            confirmDeleteSelected();
        } else if (actionId == mark.viz.gp.R.id.id00b1) {
            SelectionManager selection = this.selection;
            selection.setSelectionMode(!selection.isSelectionMode());
        } else if (actionId == mark.viz.gp.R.id.id00b7) {
            // Collects only entry rows and skips headers; with a header at 0 and entries at 1 and
            // 2 this gives [1, 2].
            List<Integer> positions = new ArrayList<>();
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                if (adapter.getItems().get(i) instanceof PasswordEntry) {
                    positions.add(Integer.valueOf(i));
                }
            }
            // With no entries there is nothing to select or clear.
            if (positions.isEmpty()) {
                return;
            }
            int[] entryPositions = ArrayUtils.toIntArray(positions);
            // toggles between selecting every entry and clearing the selection
            if (entryPositions.length == this.selection.getSelectedCount()) {
                // With two entries both selected the counts match and both are cleared; with one
                // of the two selected, both become selected. The check compares counts only, so it
                // relies on selections holding entry rows alone.
                this.selection.deselectAll(entryPositions);
            } else {
                this.selection.selectAll(entryPositions);
            }
            // Every row is redrawn because any number of rows may have changed state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same handling as onEntriesLoaded, applied to the search results.
     */
    private void onSearchResult(List list) {
        setItems(buildItems(list));
        setEmpty(list.isEmpty());
    }

    /**
     * Runs on the io scheduler, started by filter.
     */
    private List search(String query) {
        return repository.searchEntries(query);
    }

    private void onAddClick(View view) {
        // Passes a null id to openEditor, unlike a row tap, which passes the entry's id.
        openEditor(null);
    }

    /**
     * These static accessors are what the anonymous listener and callback classes in this file use
     * to reach the fragment's state.
     */
    public static SelectionManager accessSelection(ItemListFragment fragment) {
        return fragment.selection;
    }

    public static ItemAdapter accessAdapter(ItemListFragment fragment) {
        return fragment.adapter;
    }

    public static TabBar.TabItem accessSelectToggleAction(ItemListFragment fragment) {
        return fragment.selectToggleAction;
    }

    public static TabBar.TabItem accessSelectAllAction(ItemListFragment fragment) {
        return fragment.selectAllAction;
    }

    public static TabBar.TabItem accessDeleteAction(ItemListFragment fragment) {
        return fragment.deleteAction;
    }

    public static TabBar accessActionBar(ItemListFragment fragment) {
        return fragment.actionBar;
    }

    public static PasswordRepository accessRepository(ItemListFragment fragment) {
        return fragment.repository;
    }

    public static void accessOpenEditor(ItemListFragment fragment, String id) {
        fragment.openEditor(id);
    }

    /**
     * positions are the adapter positions confirmed in the dialog; header rows are skipped and
     * each selected entry is deleted by id, while unselected entries are kept in order for the
     * rebuild.
     */
    private void deleteSelected(int[] positions, View view, DialogBuilder.DialogResult dialog) {
        List<PasswordEntry> remaining = new ArrayList<>();
        int count = adapter.getItemCount();
        int deleted = 0;
        for (int i = 0; i < count; i++) {
            Object item = adapter.getItems().get(i);
            if (item instanceof PasswordEntry) {
                if (ArrayUtils.contains(positions, i)) {
                    if (repository.deleteById(((PasswordEntry) item).getId())) {
                        deleted++;
                    }
                } else {
                    remaining.add((PasswordEntry) item);
                }
            }
        }
        // Rows are rebuilt only when at least one delete succeeded; buildItems re-sorts the
        // remaining entries and adds their headers again.
        if (deleted > 0) {
            setEmpty(remaining.isEmpty());
            setItems(buildItems(remaining));
        }
        // Selection mode ends whatever the outcome of the deletes.
        selection.setSelectionMode(false);
    }

    private void onEditorResult(String key, Bundle bundle) {
        // A reload happens only when the bundle holds a non-null "result" string; the stored
        // result is then cleared so it is not delivered again.
        if (bundle.getString("result", null) != null) {
            reload();
        }
        getParentFragmentManager().clearFragmentResult("result");
    }

    /**
     * Runs on the io scheduler, started by reload.
     */
    private List loadEntries() {
        return repository.getAllEntries();
    }

    private void onEntriesLoaded(List list) {
        setItems(buildItems(list));
        setEmpty(list.isEmpty());
    }

    /**
     * Used by the single-entry delete dialog; on success the whole list is reloaded rather than
     * patched, and a failed delete leaves the list as it is.
     */
    private void deleteEntry(PasswordEntry entry, View view, DialogBuilder.DialogResult dialog) {
        if (repository.deleteById(entry.getId())) {
            reload();
        }
    }

    private void onMenuItemClick(PasswordEntry entry, AdapterView parent, View itemView, int which, long id) {
        // which is the index into the dropdown array: 0 copies the username, 1 copies the password
        // after authentication, 2 asks before deleting the entry.
        if (which == 2) {
            DialogBuilder.create(requireContext()).setTitle(mark.viz.gp.R.string.str0013).setMessage(getString(mark.viz.gp.R.string.str00e4, entry.getUsername()))
                    .setPositiveButton(android.R.string.ok, (view, dialog) -> deleteEntry(entry, view, dialog)).setNegativeButton(android.R.string.cancel, null).show();
        } else if (which == 0) {
            UiMessages.copyWithMessageRes(requireContext(), entry.getUsername(), mark.viz.gp.R.string.str03a9);
        } else if (which == 1) {
            String entryId = entry.getId();
            authenticator.authenticate2(getString(mark.viz.gp.R.string.str00be), getString(mark.viz.gp.R.string.str03ca), new ToastAuthCallback(requireContext()) {
                // Runs on the io scheduler and reads the entry fresh from the repository by id
                // instead of using the row's object.
                private PasswordEntry loadEntry(String entryId) {
                    return ItemListFragment.accessRepository(ItemListFragment.this).getEntry(entryId);
                }

                private void copyPassword(PasswordEntry loaded) {
                    UiMessages.copyToClipboard(ItemListFragment.this.requireContext(), loaded.getPassword(), true, ItemListFragment.this.getString(mark.viz.gp.R.string.str03a9));
                }

                @Override
                public void onSuccess() {
                    // Maybe rather than Single, so a getEntry that returns null completes without
                    // calling copyPassword.
                    Maybe.fromCallable(() -> loadEntry(entryId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(ItemListFragment.this.getViewLifecycleOwner()))
                            .subscribe(loaded -> copyPassword(loaded), Timber::e);
                }
            });
        }
    }

    private void onSearchTextChanged(CharSequence sequence) {
        // Filtering changes which entry sits at each position, so selection mode is turned off on
        // every query change.
        filter(sequence.toString());
        selection.setSelectionMode(false);
    }

    public final void reload() {
        // Loads every entry on the io scheduler and applies it on the main thread; the
        // subscription goes through Observables.fromLiveData with the view lifecycle owner, and
        // errors go to Timber.
        Single.fromCallable(() -> loadEntries()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner())).subscribe(list -> onEntriesLoaded(list), Timber::e);
    }

    public final void setEmpty(boolean empty) {
        // Repeated calls with the same value do nothing; a change updates the panel's empty state
        // and disables the selection toggle while there are no entries.
        if (empty == this.empty) {
            return;
        }
        contentView.setEmpty(empty);
        this.empty = empty;
        selectToggleAction.setDisabled(empty);
        actionBar.updateItem(selectToggleAction);
    }

    public final void filter(String query) {
        // A null or empty query shows the full list through reload; any other query runs
        // searchEntries on the io scheduler.
        if (query != null && !query.isEmpty()) {
            Single.fromCallable(() -> search(query)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner())).subscribe(list -> onSearchResult(list), Timber::e);
            return;
        }
        reload();
    }

    public final void setItems(List<Object> list) {
        // switching between empty and non-empty content is a full refresh, otherwise diff
        if (list.isEmpty() != adapter.getItems().isEmpty()) {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
            return;
        }
        // The diff must be computed against the old items before setItems replaces them, then
        // dispatched so that only changed rows are updated.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), list));
        adapter.setItems(list);
        result.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The repository is only fetched here, so loads and deletes depend on onViewCreated having
        // run.
        repository = AppComponent2.getPasswordRepository();
        Drawable drawable = ThemeDrawables.getIcon(requireContext(), mark.viz.gp.R.drawable.draw002a, mark.viz.gp.R.string.str032b);
        if (drawable != null) {
            // Tints the search icon with a theme-resolved colour; a null drawable skips the tint
            // and is still passed to setStartDrawable.
            drawable.setColorFilter(ThemeUtils.resolveThemeData(requireContext(), mark.viz.gp.R.attr.attr0023), PorterDuff.Mode.SRC_IN);
        }
        ViewUtils.setStartDrawable(searchField, drawable);
        // skip(1) drops the first emitted text, and debounce waits until 100 ms pass without a
        // change, so typing abc quickly gives a single search for abc.
        TextViewObservables.textChanges(searchField).skip(1L).debounce(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(sequence -> onSearchTextChanged(sequence), Timber::e);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        (adapter = new ItemAdapter(Collections.emptyList())).register(TextItem2.class, new TextItemBinder2());
        AccountBinder entryBinder = new AccountBinder();
        entryBinder.setSelectionStore(selection);
        entryBinder.setClickListener((itemView, position, entry) -> onEntryClick(itemView, position, entry));
        entryBinder.setLongClickListener((itemView, position, entry) -> onEntryLongClick(itemView, position, entry));
        adapter.register(PasswordEntry.class, entryBinder);
        recyclerView.setAdapter(adapter);
        actionBar.setOnActionClickListener((actionView, action) -> onActionClick(actionView, action));
        // Bridges the drag-select listener to the SelectionManager: a row is redrawn only when
        // setSelected reports a change, and only entry rows in selection mode can be selected.
        SelectionStore dragSelectCallback = new SelectionStore() {
            @Override
            public boolean isSelected(int position) {
                return ItemListFragment.accessSelection(ItemListFragment.this).isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                if (ItemListFragment.accessSelection(ItemListFragment.this).setSelected(position, selected)) {
                    ItemListFragment.accessAdapter(ItemListFragment.this).notifyItemChanged(position);
                }
            }

            @Override
            public boolean canSelect(int position) {
                return ItemListFragment.accessSelection(ItemListFragment.this).isSelectionMode() && ItemListFragment.accessAdapter(ItemListFragment.this).getItems().get(position) instanceof PasswordEntry;
            }
        };
        (dragSelectListener = new DragSelectTouchListener(requireContext(), dragSelectCallback)).setEdgeWidth(ViewUtils.dpToPx(requireContext(), LocaleUtils.isRtl(requireContext()) ? 48.0F : -48.0F));
        // The edge width set above is 48 dp, with its sign chosen by layout direction; both mode
        // callbacks are left empty.
        dragSelectListener.setListener(new DragSelectTouchListener.ModeListener() {
            @Override
            public void onSelectingChanged(boolean started) {}

            @Override
            public void onAutoScrollChanged(boolean ended) {}
        });
        recyclerView.addOnItemTouchListener(dragSelectListener);
        selection.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onSelectionCountChanged(int selected) {
                // Counts entry rows and skips headers; with 5 entries and 5 selected, allSelected
                // is true and select-all switches label, while 0 selected disables delete and
                // shows its plain label instead of a count.
                int count = ItemListFragment.accessAdapter(ItemListFragment.this).getItemCount();
                int entries = 0;
                for (int i = 0; i < count; i++) {
                    if (ItemListFragment.accessAdapter(ItemListFragment.this).getItems().get(i) instanceof PasswordEntry) {
                        entries++;
                    }
                }
                boolean allSelected = selected > 0 && entries == selected;
                ItemListFragment.accessSelectAllAction(ItemListFragment.this).setText(ItemListFragment.this.getString(allSelected ? mark.viz.gp.R.string.str008d : mark.viz.gp.R.string.str02cd));
                ItemListFragment.accessDeleteAction(ItemListFragment.this).setDisabled(selected <= 0);
                ItemListFragment.accessDeleteAction(ItemListFragment.this).setSelected(selected > 0);
                ItemListFragment.accessDeleteAction(ItemListFragment.this)
                        .setText(selected == 0 ? ItemListFragment.this.getString(mark.viz.gp.R.string.str0013)
                        : ItemListFragment.this.getString(mark.viz.gp.R.string.str00e2, Integer.valueOf(selected)));
                ItemListFragment.accessActionBar(ItemListFragment.this).updateItems(ItemListFragment.accessSelectAllAction(ItemListFragment.this), ItemListFragment.accessDeleteAction(ItemListFragment.this));
            }

            @Override
            public void onSelectionModeChanged(boolean enabled) {
                // All rows are redrawn because each row's look depends on the mode; on entering
                // the mode the current count is pushed through so the labels match the selection.
                ItemListFragment.accessAdapter(ItemListFragment.this).notifyDataSetChanged();
                updateModeActions(enabled);
                if (enabled) {
                    onSelectionCountChanged(ItemListFragment.accessSelection(ItemListFragment.this).getSelectedCount());
                }
            }

            public final void updateModeActions(boolean enabled) {
                ItemListFragment.accessSelectToggleAction(ItemListFragment.this).setText(ItemListFragment.this.getString(enabled ? mark.viz.gp.R.string.str0109 : mark.viz.gp.R.string.str0018));
                ItemListFragment.accessSelectAllAction(ItemListFragment.this).setHidden(!enabled);
                ItemListFragment.accessDeleteAction(ItemListFragment.this).setHidden(!enabled);
                ItemListFragment.accessActionBar(ItemListFragment.this).updateItems(ItemListFragment.accessSelectToggleAction(ItemListFragment.this), ItemListFragment.accessSelectAllAction(ItemListFragment.this), ItemListFragment.accessDeleteAction(ItemListFragment.this));
            }
        });
        // The first load starts only after the adapter and all listeners are in place.
        reload();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup group) {
        // The panel fills its parent; its list, search field and bottom bar are kept in fields for
        // onViewCreated.
        SearchPanel view = (SearchPanel) new ViewAnchor<>(new SearchPanel(requireContext()), new ViewGroup.LayoutParams(-1, -1)).getView();
        (recyclerView = view.resultList).setHasFixedSize(true);
        searchContainer = view.listContainer;
        searchField = view.searchInput;
        actionBar = view.bottomBar;
        (selectAllAction = new TabBar.TabItem(mark.viz.gp.R.id.id00b7, getString(mark.viz.gp.R.string.str02cd))).setHidden(true);
        (deleteAction = new TabBar.TabItem(mark.viz.gp.R.id.id00b0, getString(mark.viz.gp.R.string.str0013))).setPrimary(true);
        // Delete starts disabled and hidden and select-all starts hidden, so only the selection
        // toggle shows until selection mode begins.
        deleteAction.setDisabled(true);
        deleteAction.setHidden(true);
        TabBar.TabItem toggleAction = selectToggleAction = new TabBar.TabItem(mark.viz.gp.R.id.id00b1, getString(mark.viz.gp.R.string.str0018));
        actionBar.addLeftItem(toggleAction);
        actionBar.addRightItem(selectAllAction);
        actionBar.addRightItem(deleteAction);
        contentView = view;
        return view;
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        MenuItemHelper.setupItem(toolbar, getString(mark.viz.gp.R.string.str026c));
        // The header item with id 1 opens the editor through onAddClick.
        toolbar.addMenuItem(new TopBar.TopBarItem(1, 1, ThemeDrawables.getIcon(requireContext(), mark.viz.gp.R.drawable.draw001e, mark.viz.gp.R.string.str0328),
                getString(mark.viz.gp.R.string.str0022)), view -> onAddClick(view));
    }

    /**
     * Sorts the entries by name and puts a header before each group of equal names.
     */
    public final List<Object> buildItems(List<PasswordEntry> list) {
        // An empty input returns an immutable empty list instead of a new one.
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        NaturalComparator comparator = new NaturalComparator();
        // Sorts the caller's list in place by name with NaturalComparator.
        Collections.sort(list, (first, second) -> comparator.compare(first.getName(), second.getName()));
        List<Object> items = new ArrayList<>();
        String currentName = null;
        for (PasswordEntry entry : list) {
            // A header is added whenever an entry's name differs from the previous one; names b,
            // a, a sort to a, a, b and give [header a, entry, entry, header b, entry].
            if (!entry.getName().equals(currentName)) {
                currentName = entry.getName();
                items.add(new TextItem2(currentName));
            }
            items.add(entry);
        }
        return items;
    }

    public final void confirmDeleteSelected() {
        // Does nothing outside selection mode or when nothing is selected.
        if (selection.isSelectionMode() && selection.getSelectedCount() > 0) {
            int[] positions = selection.getSelectedPositions(true);
            if (positions != null && positions.length != 0) {
                // A single selection names that entry's username and more show the count; the cast
                // holds because every selection path above only marks entry rows.
                String message = positions.length == 1 ? getString(mark.viz.gp.R.string.str00e4, ((PasswordEntry) adapter.getItems().get(positions[0])).getUsername())
                        : getString(mark.viz.gp.R.string.str00e5, Integer.valueOf(positions.length));
                DialogBuilder.create(requireContext()).setTitle(mark.viz.gp.R.string.str0013).setMessage(message)
                        .setPositiveButton(android.R.string.ok, (view, dialog) -> deleteSelected(positions, view, dialog)).setNegativeButton(android.R.string.cancel, null).show();
            }
        }
    }

    public final void openEditor(String id) {
        // The result listener is registered with this fragment as lifecycle owner before the
        // editor replaces it, so the editor's result reaches onEditorResult once this fragment is
        // shown again.
        getParentFragmentManager().setFragmentResultListener("result", this, (key, bundle) -> onEditorResult(key, bundle));
        FragmentUtils.replaceWithArgs(this, AccountEditFragment.class, AccountEditFragment.newArgs(id));
    }
}
