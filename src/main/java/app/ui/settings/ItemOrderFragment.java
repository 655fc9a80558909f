/*
 * Shows a screen where the user reorders and hides search engines. Row 0 is a switch for the
 * layout clip flag, row 1 a section header, and each later row a ToggleItem for one engine; every
 * position check below relies on this layout. Engines load off the main thread, are sorted by the
 * order stored in prefs.getInputText, and a drag writes the new order back through saveOrder.
 * Hidden engines are stored as a comma-separated id list in setThemeName, changed by tapping a row
 * or by drag-selecting across rows.
 */
package app.ui.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import app.util2.SearchEngines;
import app.rx.bind.Observables;
import app.list.selection.DragSelectTouchListener;
import app.list.selection.SelectionStore;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.storage.sync.SearchEngine;
import inject.AppComponent2;
import app.ui.rows.ListItemDiff;
import app.ui.rows.PrioritySorter;
import app.ui.rows.ToggleItem;
import app.ui.rows.ToggleItemAdapter;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.progress.GestureHost;
import app.progress.TopBar;
import app.ui.util.ArrayUtils;
import app.ui.util.LocaleUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;
import mark.viz.gp.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ItemOrderFragment extends PlaceholderListFragment {
    public ReaderSettings prefs;
    /**
     * Engine list reused by buildItems and sorted in place each time it runs.
     */
    public List<SearchEngine> entries = new ArrayList<>();
    public ItemAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    public DragSelectTouchListener swipeBackHelper;
    /**
     * Sorts entries by the priority string passed to setPriorities.
     */
    public PrioritySorter comparator;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = AppComponent2.getReaderSettings();
        comparator = new PrioritySorter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // DragCallback moves rows during a drag and persists the new order when the drag ends.
        itemTouchHelper = new ItemTouchHelper(new DragCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter = new ItemAdapter(Collections.emptyList());

        ItemBinder checkAdapter = new CheckableItemAdapter();
        checkAdapter.setClickListener((ItemClickListener<CheckableItem>) (itemView, position, item) -> onSwitchToggled(itemView, position, item));
        adapter.register(CheckableItem.class, checkAdapter);

        TextItemBinder2 itemAdapter = new TextItemBinder2();
        adapter.register(TextItem2.class, itemAdapter);

        ToggleItemAdapter groupAdapter = new ToggleItemAdapter();
        groupAdapter.setClickListener((itemView, position, item) -> onItemClicked(itemView, position, item));
        groupAdapter.setLongClickListener((itemView, position, item) -> onItemLongPressed(itemView, position, item));
        // This holder-taking listener starts a drag directly; it is the only place a drag begins,
        // because isLongPressDragEnabled returns false.
        groupAdapter.setClickListener(holder -> startDrag(holder));
        adapter.register(ToggleItem.class, groupAdapter);

        recyclerView.setAdapter(adapter);

        // the first two rows are the switch and the section header
        SelectionStore selectionStore = new SelectionStore() {
            @Override
            public boolean isSelected(int position) {
                // Rows 0 and 1 are not engines and are never selectable; casting them to
                // ToggleItem would fail.
                if (position < 2) return false;
                ItemAdapter adapter = getAdapter(ItemOrderFragment.this);
                List list = adapter.getItems();
                ToggleItem item = (ToggleItem) list.get(position);
                return item.isChecked();
            }

            @Override
            public void setSelected(int position, boolean selected) {
                if (position < 2) return;
                ItemAdapter adapter = getAdapter(ItemOrderFragment.this);
                List list = adapter.getItems();
                ToggleItem item = (ToggleItem) list.get(position);
                // A row with a subtitle (the default engine) keeps its state; each changed row is
                // saved immediately.
                if (item.isChecked() != selected && TextUtils.isEmpty(item.getSubtitle())) {
                    item.setChecked(selected);
                    adapter.notifyItemChanged(position, selected);
                    ItemOrderFragment.this.saveHiddenIds();
                }
            }

            @Override
            public boolean canSelect(int position) {
                return position >= 2;
            }
        };

        swipeBackHelper = new DragSelectTouchListener(requireContext(), selectionStore);
        // Edge width of 48dp, negative in left-to-right layouts and positive in right-to-left
        // ones.
        int offsetPx = ViewUtils.dpToPx(requireContext(), LocaleUtils.isRtl(requireContext()) ? 48.0F : -48.0F);
        swipeBackHelper.setEdgeWidth(offsetPx);
        swipeBackHelper.setListener(new DragSelectTouchListener.ModeListener() {
            @Override
            public void onSelectingChanged(boolean selecting) {
                // The container's gesture handling is turned off while drag-selection runs and
                // turned back on when it ends.
                setSwipeEnabled(ItemOrderFragment.this, !selecting);
            }

            @Override
            public void onAutoScrollChanged(boolean scrolling) {

            }
        });
        recyclerView.addOnItemTouchListener(swipeBackHelper);

        loadData();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str02cb));
    }

    private void startDrag(RecyclerView.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    private void onSwitchToggled(View view, int position, CheckableItem data) {
        int id = data.getId();
        // Only the switch with id 1 exists here. The new state is the inverse of the item's
        // checked value, and the whole list is rebuilt because each engine row takes !clipEnabled
        // as an argument.
        if (id == 1) {
            ViewFlags flags = prefs.getLayoutFlags();
            boolean clipEnabled = !data.getChecked();
            flags.setClipEnabled(clipEnabled);
            prefs.setLayoutFlags(flags);

            updateList(buildItems());
        }
    }


    public final void loadData() {
        // Loads all engines on the io scheduler and delivers them on the main thread; errors are
        // only logged.
        Single.fromCallable(() -> loadEntries()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(loaded -> onEntriesLoaded(loaded), Timber::w);
    }

    private List loadEntries() {
        return SearchEngines.getAllEngines(requireContext());
    }

    private void onEntriesLoaded(List loaded) {
        // entries is replaced rather than appended to, so repeated loads do not duplicate rows.
        entries.clear();
        entries.addAll(loaded);
        updateList(buildItems());
    }

    public final List<Object> buildItems() {
        List<Object> list = new ArrayList<>();

        boolean clipEnabled = prefs.getLayoutFlags().isClipEnabled();

        // Id 1 matches the check in onSwitchToggled.
        list.add(new CheckableItem(1, getString(R.string.str012f), clipEnabled));

        comparator.setPriorities(prefs.getInputText());
        // Sorting must come before row creation so the rows follow the stored order.
        Collections.sort(entries, comparator);
        // The default engine is read from getOpacity, the same value EngineListFragment stores as
        // its selection.
        int defaultId = prefs.getOpacity();
        // engine ids
        String hiddenIds = StringUtils.emptyIfNull(prefs.getThemeName());
        // A null stored list becomes empty, giving no hidden ids.
        int[] ids = StringUtils.splitToInts(hiddenIds, ',');

        list.add(new TextItem2(getString(R.string.str02c3)));
        for (SearchEngine info : entries) {
            ToggleItem item;
            // The default engine gets a subtitle and is always checked even if its id is in the
            // hidden list; other engines are checked unless hidden.
            item = new ToggleItem(info.getId(),
                    info.getName(),
                    defaultId == info.getId() ? getString(R.string.str00dc) : "",
                    defaultId == info.getId() || !ArrayUtils.contains(ids, info.getId()),
                    !clipEnabled);
            list.add(item);
        }

        return list;
    }

    public final void updateList(List<Object> list) {
        if (adapter == null) {
            return;
        }

        // The diff compares the current and new rows before the swap, so ListItemDiff decides
        // which rows change instead of the whole list rebinding.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListItemDiff(adapter.getItems(), list));
        adapter.setItems(list);
        diff.dispatchUpdatesTo(adapter);
    }

    private void onItemClicked(View view, int position, ToggleItem item) {
        if (!TextUtils.isEmpty(item.getSubtitle())) {
            return; // default search engine, cannot be hidden
        }

        // Otherwise the row's checked state flips and the hidden list is rewritten from all rows.
        item.setChecked(!item.isChecked());
        adapter.notifyItemChanged(position);

        saveHiddenIds();
    }

    /**
     * Rebuilds the hidden list from unchecked ToggleItem rows in display order. Example: rows 3
     * (checked), 5 and 7 (unchecked) give "5,7"; with none unchecked an empty string is stored.
     */
    public final void saveHiddenIds() {
        StringBuilder sb = new StringBuilder();
        List list = adapter.getItems();
        for (Object row : list) {
            if (row instanceof ToggleItem) {
                ToggleItem item = (ToggleItem) row;
                int id = item.getId();
                if (!item.isChecked()) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(id);
                }
            }
        }

        prefs.setThemeName(sb.toString());
    }

    private boolean onItemLongPressed(View view, int position, ToggleItem item) {
        // Long press begins drag-selection from this row and consumes the event.
        swipeBackHelper.selectPosition(true, position);
        return true;
    }

    public static void setSwipeEnabled(ItemOrderFragment fragment, boolean enabled) {
        fragment.applyGestureEnabled(enabled);
    }

    public static ItemAdapter getAdapter(ItemOrderFragment fragment) {
        return fragment.adapter;
    }

    public class DragCallback extends ItemTouchHelper.SimpleCallback {
        public boolean dragged = false;

        public DragCallback() {
            // Drag directions 3 are ItemTouchHelper.UP | DOWN; swipe directions 0 turn swiping
            // off, so onSwiped is never reached.
            super(3, 0);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            super.clearView(recyclerView, holder);

            final View view = holder.itemView;
            // Restores the row's normal background after the drag tint set in onSelectedChanged.
            Drawable drawable = ResourceUtils.getDrawable(view.getContext(), R.drawable.draw000f);
            ViewUtils.setBackground(view, drawable);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // State 2 is ItemTouchHelper.ACTION_STATE_DRAG, when the lifted row is tinted. State 0
            // (ACTION_STATE_IDLE) after a move marks the drag end, so the order is saved once per
            // drag rather than on every step.
            if (actionState == 2 && viewHolder != null) {
                viewHolder.itemView.setBackgroundColor(ResourceUtils.getColor(requireContext(), R.color.color000f));
            }

            if (dragged && actionState == 0) {
                dragged = false;
                saveOrder();
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            // Rejects moves from or onto the two header rows, so engines stay below them.
            if (fromPos == toPos || fromPos < 2 || toPos < 2) { // first two rows are headers
                return false;
            }
            // Only the adapter is notified here; onMoved, which ItemTouchHelper calls after a true
            // return, moves the item in the backing list.
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

            final List list = adapter.getItems();
            // Remove then insert keeps the list size; moving from 4 to 2 shifts the rows at 2 and
            // 3 down by one.
            Object removed = list.remove(fromPos);
            list.add(toPos, removed);

            dragged = true;
        }
    }

    public final void applyGestureEnabled(boolean enabled) {
        // findViewById returns null when no such view exists, and then nothing changes.
        GestureHost host = (GestureHost) requireView().findViewById(ViewUtils.containerId);
        if (host != null) {
            host.setGestureEnabled(enabled);
        }
    }

    public static void saveOrderFromAdapter(ItemOrderFragment fragment) {
        fragment.saveOrder();
    }

    public final void saveOrder() {
        // Writes every engine id in current row order, e.g. rows 7, 3, 5 give "7,3,5", which
        // buildItems later feeds to the comparator.
        StringBuilder sb = new StringBuilder();
        List list = adapter.getItems();
        for (Object row : list) {
            if (row instanceof ToggleItem) {
                int id = ((ToggleItem) row).getId();
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }

        prefs.setInputText(sb.toString());
        Timber.d("update order: %s", sb);
    }
}
