/*
 * Lists built-in and stored name/value entries and lets the user check one as selected, pick a
 * second one through a dialog, and add, edit or delete stored ones. items holds the entries in
 * display order, and buildRows turns it plus settings into adapter rows. Entry rows come first, so
 * their positions equal indices in items. Each change goes through refreshList, which diffs the
 * new rows against the adapter's current ones. Editing opens ConfigEditFragment with a listener on
 * "ua_result", and the returned id is fetched off the main thread and merged in by updateItem.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.storage.sync.SearchEngine;
import app.dialog.DialogBuilder;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.flags.SwitchFlags;
import app.history.HistoryStore;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckItemBinder;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ItemLongClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.SimpleItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.util.FragmentUtils;
import app.util2.EntryHelper;
import app.util2.MenuItemHelper;
import inject.AppComponent2;

import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class ConfigListFragment extends PlaceholderListFragment {

	/**
	 * Built-in entries from loadEntries followed by stored entries of type 1. Row positions of
	 * entries match these indices.
	 */
	public final List<SearchEngine> items = new ArrayList<>();
	public ItemAdapter adapter;
	public HistoryStore repository;
	public ReaderSettings settings;
	/**
	 * Id of the checked entry, persisted through setSpacing. loadItems replaces the initial -999.
	 */
	public int selectedId = -999;

	/**
	 * idx was taken by indexOfId before the lookup began, and a value below zero means the id is
	 * not listed yet, so the entry is new and is appended. An edited entry that is the selected
	 * one, or the one stored under getRightPadding, is re-applied so settings carry its new value.
	 */
	private void updateItem(int idx, int id, SearchEngine item) {
		if (idx < 0) {
			items.add(item);
			refreshList(buildRows());
			// After the append, position items.size() is the row directly after the last entry.
			recyclerView.scrollToPosition(items.size());
			return;
		}
		items.set(idx, item);
		if (id == selectedId) {
			selectItem(item);
		}
		if (settings.getRightPadding() == id) {
			applyItem(item);
		}
		refreshList(buildRows());
	}

	/**
	 * applyItem changes getRightPadding, which buildRows reads for the picker row's label, so the
	 * rows are rebuilt afterwards.
	 */
	private void onChoiceSelected(List list, AdapterView parent, View v, int which, long id) {
		applyItem((SearchEngine) list.get(which));
		refreshList(buildRows());
	}

	/**
	 * The listener is cleared after one result, so the next openEditor registers a fresh one. An
	 * id of zero or below means nothing was saved.
	 */
	private void onUaResult(String key, Bundle result) {
		int newId = result.getInt("ua_result", 0);
		if (newId > 0) {
			loadItemAsync(newId);
		}
		getParentFragmentManager().clearFragmentResultListener("ua_result");
	}

	/**
	 * Choice 0 edits and any other choice deletes. Deleting the checked entry first moves the
	 * selection to the first item in the list, so the stored selection moves off the deleted id.
	 */
	private void onMenuChoice(int id, int idx, AdapterView parent, View v, int which, long chid) {
		if (which == 0) {
			openEditor(id);
		} else {
			if (id == selectedId) {
				selectItem(items.get(0));
			}
			repository.getSyncStore().delete(id);
			items.remove(idx);
			refreshList(buildRows());
		}
	}

	private void onItemSelect(View v, int position, SimpleItem item) {
		// Tapping the row that is already checked does nothing.
		if (indexOfId(selectedId) == position) {
			return;
		}
		selectItem(items.get(position));
		refreshList(buildRows());
	}

	private boolean onItemLongClick(View v, int position, SimpleItem item) {
		int id = items.get(position).getId();
		// built-in entries cannot be edited or deleted
		if (id <= 0) {
			// Still returns true, so the long press is consumed without showing a menu.
			return true;
		}
		DialogBuilder.create(requireContext())
						.setItems2(new String[]{
										getString(R.string.str0018),
										getString(R.string.str0013)
						}, (parent, view, which, ch) -> onMenuChoice(id, position, parent, view, which, ch))
						.showAsDropDown(v);
		return true;
	}

	private void onSectionClick(View v, int position, ListItem item) {
		// Id 1 is the picker row that buildRows adds.
		if (item.getId() == 1) {
			showPicker();
		}
	}

	private void onToggleClick(View v, int position, CheckableItem item) {
		// Id 2 is the switch row from buildRows. The flags are read, flipped and written back,
		// then the rows are rebuilt to show the new state.
		if (item.getId() == 2) {
			SwitchFlags sf = settings.getLockFlags();
			sf.setSwitchOn(!sf.isSwitchOn());
			settings.setLockFlags(sf);
			OptionFlags.getInstance().setHighlighted(true);
			refreshList(buildRows());
		}
	}

	private void onAddClick(View v) {
		openEditor(0);
	}

	private SearchEngine findItem(int id) {
		return repository.getSyncStore().getById(id);
	}

	/**
	 * Rebuilds items from both sources and reads selectedId before any rows are built. The adapter
	 * briefly receives raw entries here, and onViewCreated replaces them with built rows right
	 * after.
	 */
	public final void loadItems() {
		List<SearchEngine> reserved = EntryHelper.loadEntries(requireContext());
		selectedId = settings.getSpacing();
		List<SearchEngine> list = repository.getSyncStore().getAll(1);
		reserved.addAll(list);
		items.clear();
		items.addAll(reserved);
		adapter.setItems(reserved);
	}

	/**
	 * Stores the id through setRightPadding. For reserved ids, the entry's value is also written
	 * through setHintText.
	 */
	public final void applyItem(SearchEngine item) {
		settings.setRightPadding(item.getId());
		if (EntryHelper.isReserved(item.getId())) {
			settings.setHintText(item.getValue());
		}
		if (settings.getReadingFlags().isLetterSpaced()) {
			OptionFlags.getInstance().setHighlighted(true);
		}
	}

	/**
	 * Same pattern for the checked entry: the id goes into setSpacing, and for reserved ids the
	 * value goes into setSuffix.
	 */
	public final void selectItem(SearchEngine item) {
		selectedId = item.getId();
		settings.setSpacing(selectedId);
		if (EntryHelper.isReserved(selectedId)) {
			settings.setSuffix(item.getValue());
		}
		OptionFlags.getInstance().setHighlighted(true);
	}

	public final void refreshList(List<Object> items) {
		if (adapter == null) {
			return;
		}
		// The diff must be computed against the adapter's old list before setItems swaps it. It is
		// then dispatched, so only changed rows are updated.
		DiffCallback callback = new DiffCallback(adapter.getItems(), items);
		DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
		adapter.setItems(items);
		result.dispatchUpdatesTo(adapter);
	}

	public final void loadItemAsync(int id) {
		if (adapter == null) {
			return;
		}
		// The index is captured on the main thread before the async lookup starts.
		int idx = indexOfId(id);
		Maybe.fromCallable(() -> findItem(id))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.to(Observables.fromLiveData(getViewLifecycleOwner()))
						.subscribe(item -> updateItem(idx, id, item),
										Timber::e);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new ItemAdapter(Collections.emptyList());
		adapter.register(TextItem2.class, new TextItemBinder2());
		ItemBinder child = new CheckItemBinder();
		child.setClickListener((ItemClickListener<SimpleItem>) (v, position, item) -> onItemSelect(v, position, item));
		child.setLongClickListener((ItemLongClickListener<SimpleItem>) (v, position, item) -> onItemLongClick(v, position, item));
		adapter.register(SimpleItem.class, child);
		child = new ActionItemAdapter();
		child.setClickListener((ItemClickListener<ListItem>) (v, position, item) -> onSectionClick(v, position, item));
		adapter.register(ListItem.class, child);
		child = new CheckableItemAdapter();
		child.setClickListener((ItemClickListener<CheckableItem>) (v, position, item) -> onToggleClick(v, position, item));
		adapter.register(CheckableItem.class, child);
		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		settings = AppComponent2.getReaderSettings();
		repository = AppComponent2.getHistoryStore();
		loadItems();
		refreshList(buildRows());
	}

	@Override
	public void configureHeader(TopBar bar) {
		MenuItemHelper.setupItemFromResource(
						bar, R.string.str004b
		);
		bar.addMenuItem(new TopBar.TopBarItem(1, 1,
						ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328),
						getString(R.string.str0022)),
						this::onAddClick);
	}

	/**
	 * Order matters here. Entry rows come first, each checked when its id equals selectedId. A
	 * header follows, then the picker row with id 1 showing the label for getRightPadding, then
	 * the switch row with id 2. onSectionClick and onToggleClick check exactly these ids.
	 */
	public final List<Object> buildRows() {
		List<Object> rows = new ArrayList<>();
		Iterator<SearchEngine> it = items.iterator();
		while (it.hasNext()) {
			SearchEngine e = it.next();
			rows.add(new SimpleItem(e.getId(), e.getName(), e.getId() == selectedId));
		}
		rows.add(new TextItem2(getString(R.string.str02d8)));
		int uaId = settings.getRightPadding();
		String uaName = EntryHelper.labelFor(requireContext(), uaId);
		rows.add(new ListItem(1, getString(R.string.a08), uaName));
		SwitchFlags sf = settings.getLockFlags();
		boolean state = sf.isSwitchOn();
		rows.add(new CheckableItem(2, getString(R.string.a09),
						getString(R.string.a0_), state));
		return rows;
	}

	public final void showPicker() {
		List<SearchEngine> filtered = new ArrayList<>();
		String[] names;
		int id = settings.getRightPadding();
		Iterator<SearchEngine> it = items.iterator();
		// only user entries and the selectable built-in ids are offered
		while (it.hasNext()) {
			SearchEngine e = it.next();
			int eid = e.getId();
			// Example: entries with ids -1, 0, -3 and 5 give filtered ids 0, -3 and 5, and -1 is
			// left out.
			if (eid > 0 || eid == 0 || eid == -3 || eid == -4 || eid == -5) {
				filtered.add(e);
			}
		}
		names = new String[filtered.size()];
		// If no filtered entry has the stored id, the first choice stays preselected. Example:
		// filtered ids 0, -3 and 5 with a stored id of 5 give match 2.
		int match = 0;
		int i = 0;
		for (int len = filtered.size(); i < len; ++i) {
			names[i] = filtered.get(i).getName();
			if (filtered.get(i).getId() == id) {
				match = i;
			}
		}
		DialogBuilder.create(requireContext())
						.setTitle(getString(R.string.a08))
						.setSingleChoiceItems(names, match, (parent, view, which, ch) -> onChoiceSelected(filtered, parent, view, which, ch))
						.show();
		OptionFlags.getInstance().setHighlighted(true);
	}

	/**
	 * The listener is registered on the parent manager before the replace, so the editor's
	 * setFragmentResult under the same key reaches onUaResult. Id 0 opens the editor for a new
	 * entry.
	 */
	public final void openEditor(int entryId) {
		getParentFragmentManager().setFragmentResultListener("ua_result",
						this,
						(key, result) -> onUaResult(key, result));
		FragmentUtils.replaceWithTag(this, ConfigEditFragment.class,
						ConfigEditFragment.newArgs(entryId), null);
	}

	/**
	 * Linear scan over items. It returns -1 when the id is absent, which updateItem reads as a new
	 * entry.
	 */
	public final int indexOfId(int id) {
		int i = 0;
		for (int len = items.size(); i < len; ++i) {
			if (items.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}
}
