/*
 * Shows a searchable, date-grouped history list whose data comes from a TabsViewModel shared
 * through the parent fragment. Each list emitted by tabItemsLive goes through applyList, which
 * rebuilds the date headers in DateGroups, feeds the adapter and, on the first list only, restores
 * the saved scroll position. Search box edits are debounced into viewModel.search. A
 * SelectionManager drives selection mode: clicks, drag gestures and bottom-bar actions change it,
 * and its listener keeps the rows and toolbar in step. Query and scroll position go into
 * BundleCache under "HISTORY_CACHE" on pause, and restoreState reads them back once onViewCreated
 * has wired the adapter and observers.
 */
package k.a.history.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;

import app.date.group.ContextDateLabelFormatter;
import app.date.group.DateGroups;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.list.selection.DragSelectTouchListener;
import app.list.selection.SelectionStore;
import app.ui.theme.TextStyles;
import app.util2.FaviconStore;
import app.util2.IntentUtils;
import app.util2.KeyboardUtils;
import app.util2.ViewStyles;
import app.tabs5.SearchPanel;
import app.data.model.HistoryItem;
import app.tabs4.TabsViewModel;
import inject.AppComponent2;
import app.theme.ThemeDrawables;
import app.anchor.ViewAnchor;
import app.progress.TabBar;
import app.cache.BundleCache;
import app.dialog.DialogBuilder;
import app.ui.list.ItemViewHolder;
import app.ui.list.SectionInfo;
import app.ui.list.SelectionManager;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import timber.log.Timber;
import ui.stickyheader.StickyHeaderDecoration;
import ui.loadmore.LoadMoreAdapter;
import ui.loadmore.ScrollLoadTrigger;
import app.ui.util.DrawableUtils;
import app.ui.util.LocaleUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.browser.url.UrlUtils;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryFragment extends Fragment {
    /**
     * Assigned in onCreate from the parent fragment's ViewModelProvider, so this instance is
     * shared with whatever else uses that parent's scope.
     */
    public TabsViewModel viewModel;
    public SearchPanel contentLayout;
    public RecyclerView recyclerView;
    public EditText searchBox;
    public TabBar actionBar;
    public TabBar.TabItem clearItem;
    public TabBar.TabItem selectAllItem;
    public TabBar.TabItem shareItem;
    public TabBar.TabItem editItem;
    public TabBar.TabItem deleteItem;
    public TextView headerText;
    public Drawable fallbackDrawable;
    /**
     * A scroll listener rather than an adapter, added to the RecyclerView in onViewCreated. Its
     * load-more callback runs refreshList.
     */
    public ScrollLoadTrigger footerAdapter;
    /**
     * The adapter actually set on the RecyclerView. It wraps historyAdapter and shows the
     * load-more state that refreshList and onLoadingChanged set.
     */
    public LoadMoreAdapter wrapperAdapter;
    /**
     * Starts enabled and handles back in stages: first it leaves selection mode, then it clears a
     * non-empty search, and only then hands the press to the activity. onModeChanged also resets
     * its enabled state each time pageSelectionLive emits.
     */
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (selectionState.isSelectionMode()) {
                selectionState.setSelectionMode(false);
            } else if (searchBox.getText().length() > 0) {
                searchBox.setText("");
                searchBox.clearFocus();
            } else {
                // Disabling first stops the dispatcher from routing the forwarded press back into
                // this same callback, which would loop.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };
    public SingleLayoutAdapter<HistoryItem> historyAdapter;
    /**
     * Maps adapter positions to date section headers for the sticky header decoration. It has to
     * change in step with the adapter: it is rebuilt with each new list and loses a timestamp at
     * the same position as each notifyItemRemoved, so headers stay lined up with rows.
     */
    public final DateGroups cacheTracker = new DateGroups();
    // 勾选状态管理
    public final SelectionManager selectionState = new SelectionManager();
    public DragSelectTouchListener selectionTracker;
    /**
     * False until the first list reaches applyList. It makes the scroll restore run only once and
     * keeps onQueryChanged from searching before data has loaded.
     */
    public boolean initialized = false;

    /**
     * Delete and edit availability is updated only while no search is active, so an empty search
     * result does not disable them. With no query, an empty list disables both.
     */
    private void applyList(List<HistoryItem> list) {
        boolean empty = list.isEmpty();
        if (searchBox.getText().length() == 0) {
            deleteItem.setDisabled(empty);
            editItem.setDisabled(empty);
            actionBar.updateItems(deleteItem, editItem);
        }
        contentLayout.setEmpty(empty);

        // Headers are rebuilt before the adapter gets the list, so binding never asks for a header
        // the tracker lacks. Multiplying by 1000L forces long arithmetic, for example 1700000000
        // becomes 1700000000000.
        cacheTracker.rebuild(list, item -> item.getUpdatedAt() * 1000L);
        historyAdapter.setItems(list);

        // Keeps the select-all label right when a new list arrives during selection mode, by
        // comparing the selected count with the new list size.
        if (selectionState.isSelectionMode()) {
            selectAllItem.setText(getString(selectionState.getSelectedCount() == list.size() ? R.string.str008d : R.string.str02cd));
            actionBar.updateItem(selectAllItem);
        }

        if (initialized) {
            return;
        }

        initialized = true;

        // 恢复列表位置
        Bundle cacheBundle = BundleCache.getInstance().get("HISTORY_CACHE");
        // The cache entry can be missing, for example after its 180-second expiry in saveState. In
        // that case the list simply starts at the top.
        if (cacheBundle != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            int position = cacheBundle.getInt("position", 0);
            int offset = cacheBundle.getInt("offset", 0);
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
        }
    }

    private void onModeChanged(Integer mode) {
        // Back handling is active only while the page index is 2; any other value turns the
        // callback off.
        backPressedCallback.setEnabled(mode == 2);
    }

    private void refreshList() {
        // Resets the footer state to 0 before asking for the first page again.
        wrapperAdapter.setLoadMoreState(0);
        viewModel.loadFirstPage();
    }

    private void onLoadingChanged(Boolean loading) {
        // Loading maps both the scroll trigger and the footer to state 1; finished loading maps
        // both to 2.
        footerAdapter.setScrollState(loading ? 1 : 2);
        wrapperAdapter.setLoadMoreState(!loading ? 2 : 1);
    }

    /**
     * Each element of list is a Pair whose first value is a Long time and whose second is an
     * Integer count. A label is made only for non-zero counts that differ from the last kept one,
     * and dayStrings[i] is indexed by i, so the list must have at most five pairs. Example: counts
     * 3,3,5,0,7 give entries for i=0, 2 and 4, and reversing shows them as 4, 2, 0.
     */
    private void showSortDialog(List list) {
        List<DialogBuilder.ListItem> listItems = new ArrayList<>();
        String[] dayStrings = new String[]{
                getString(R.string.str01d2),
                getString(R.string.str03b5),
                getString(R.string.str03b6),
                getString(R.string.str01d3),
                getString(R.string.str005f)
        };
        int previous = 0;
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            if (((Integer) ((Pair) list.get(i)).second) != 0 && ((Integer) ((Pair) list.get(i)).second) != previous) {
                previous = (Integer) ((Pair) list.get(i)).second;
                // The ListItem keeps the original index i, so deleteEntry can find the matching
                // pair after the reverse.
                listItems.add(new DialogBuilder.ListItem(i, getString(R.string.str00f3, dayStrings[i], previous)));
            }
        }
        Collections.reverse(listItems);
        // Anchored on the delete item's view. Picking an entry does not delete anything yet; it
        // opens showConfirmDialog first.
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str00e3)
                .setListItems(listItems, (view, string, itemIndex, anotherValue) -> {
                    showConfirmDialog(listItems, list, view, string, itemIndex, anotherValue);
                })
                .showAsDropDown(actionBar.findItemView(R.id.id00ae));
    }

    /**
     * Removal runs through the view model with the search flag. Adapter and header updates happen
     * only if it reports success. Each notifyItemRemoved and removeTimestamp shifts later
     * positions, so positions must arrive highest first, as deleteAll builds them. Selection mode
     * is left whether or not anything was removed.
     */
    private void deleteItems(int[] positions, View view, DialogBuilder.DialogResult dialogRes) {
        boolean searching = searchBox.getText().length() > 0;
        if (viewModel.removeItems(positions, searching)) {
            for (int adapterPostion : positions) {
                historyAdapter.notifyItemRemoved(adapterPostion);
                cacheTracker.removeTimestamp(adapterPostion);
            }
        }
        selectionState.setSelectionMode(false);
    }

    /**
     * Handles the five long-press menu entries: 0 opens the item with target 2, 1 with target 1, 2
     * removes it, 3 copies its URL with a message, and 4 shares the URL. Any other entry does
     * nothing.
     */
    private void onItemMenuClick(int position, AdapterView adapterView, View view, int entry, long id) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        switch (entry) {
            case 0:
            case 1:
            case 2: {
                if ((entry == 0 || entry == 1)) {
                    // Target 0 is kept for a plain tap in onItemClick.
                    int where = entry == 1 ? 1 : 2;
                    viewModel.openItem(position, where);
                } else if (entry == 2) {
                    removeItem(position);
                }
                return;
            }
            case 3: {
                UiMessages.copyWithMessageRes(requireContext(), viewModel.getUrl(position), R.string.str03aa);
                return;
            }
            case 4: {
                IntentUtils.shareText(requireContext(), viewModel.getUrl(position));
                return;
            }
        }
    }

    private void deleteEntry(List result, List dialogResultList, int clickIndex, View view, DialogBuilder.DialogResult dialog) {
        // clickIndex points into the reversed dialog list, and the item's stored index leads back
        // to the original pair. Example: with items 4, 2, 0, clicking the first uses pair 4 and
        // deletes from its time.
        long deleteTime = (Long) ((Pair) result.get(((DialogBuilder.ListItem) dialogResultList.get(clickIndex)).getIndex())).first;
        viewModel.deleteSince(deleteTime);
    }

    /**
     * Confirms the chosen range using the item's second text. OK goes to deleteEntry; the null
     * cancel listener only closes the dialog.
     */
    private void showConfirmDialog(List dialogResultList, List result, AdapterView adapterView, View view, int clickIndex, long aLong) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str00e3)
                .setMessage(((DialogBuilder.ListItem) dialogResultList.get(clickIndex)).getText2())
                .setPositiveButton(android.R.string.ok, (button, dialog) -> deleteEntry(result, dialogResultList, clickIndex, button, dialog))
                .setNeutralButton(android.R.string.cancel, null)
                .showAsDropDown(actionBar.findItemView(R.id.id00ae));
    }

    private void onItemClick(View view, int position) {
        if (selectionState.isSelectionMode()) {
            selectionState.toggleSelection(position);
            // The Boolean payload sends the rebind through the partial path in onBindViewHolder,
            // which updates only the checkbox.
            historyAdapter.notifyItemChanged(position, selectionState.isSelected(position));
        } else {
            viewModel.openItem(position, 0);
        }
    }

    private boolean onItemLongClick(View view, int position) {
        if (selectionState.isSelectionMode()) {
            // In selection mode a long press starts a drag selection from this row. Otherwise it
            // opens the item menu under the row.
            selectionTracker.selectPosition(true, position);
        } else {
            DialogBuilder.create(view.getContext())
                    .setItems(new String[]{
                            getString(R.string.str0025),
                            getString(R.string.str0026),
                            getString(R.string.str0013),
                            getString(R.string.str000e),
                            getString(R.string.str0032)
                    }, (parent, itemView, entry, id) -> onItemMenuClick(position, parent, itemView, entry, id))
                    .showAsDropDown(view);
        }
        // Always returns true, so the long press is consumed and no click follows.
        return true;
    }

    private void onQueryChanged(CharSequence query) {
        // Text changes before the first list arrives are ignored; restoreState already runs any
        // saved query itself.
        if (!initialized) {
            return;
        }

        viewModel.search(query.toString());
        // Positions from the old result set no longer apply, so selection mode ends on each new
        // query.
        selectionState.setSelectionMode(false);
    }

    private void onActionClick(View view, TabBar.TabItem item) {
        int id = item.getId();
        if (id == R.id.id00ae) {
            deleteAll();
        } else if (id == R.id.id00b8) {
            viewModel.fireRefresh();
        } else if (id == R.id.id00b0) {
            deleteSelected();
        } else if (id == R.id.id00b1) {
            // The edit item toggles selection mode; the SelectionManager listener then swaps the
            // toolbar.
            selectionState.setSelectionMode(!selectionState.isSelectionMode());
        } else if (id == R.id.id00b7) {
            int count = historyAdapter.getItemCount();
            if (count == 0) {
                return;
            }
            count += 0;
            // Toggles every row at once. Example: with 10 rows, 10 selected clears all of them,
            // while 4 selected selects all 10. notifyItemRangeChanged has no payload here, so each
            // row is fully rebound.
            if (count == selectionState.getSelectedCount()) {
                selectionState.deselectRange(0, count);
            } else {
                selectionState.selectRange(0, count);
            }
            historyAdapter.notifyItemRangeChanged(0, count);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The LayoutParams of -1, -1 are MATCH_PARENT in both directions.
        SearchPanel panel = new ViewAnchor<>(new SearchPanel(requireContext()), new ViewGroup.LayoutParams(-1, -1)).getView();
        recyclerView = panel.resultList;
        recyclerView.setHasFixedSize(true);

        // The formatter is set before the decoration is created, since the decoration reads labels
        // from this tracker.
        cacheTracker.setLabelFormatter(new ContextDateLabelFormatter(requireContext()));

        StickyHeaderDecoration decoration = new StickyHeaderDecoration(requireContext(), cacheTracker::getHeaderForPosition);
        decoration.setRoundedMode(1);
        decoration.setHeaderColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0008));
        recyclerView.addItemDecoration(decoration);
        headerText = panel.emptyView;

        searchBox = panel.searchInput;

        actionBar = panel.bottomBar;
        // Delete starts disabled until applyList sees items. Select-all and share start hidden
        // until selection mode. Share carries id00b0, which onActionClick sends to deleteSelected.
        deleteItem = new TabBar.TabItem(R.id.id00ae, getString(R.string.str0014));
        deleteItem.setPrimary(true);
        deleteItem.setDisabled(true);
        clearItem = new TabBar.TabItem(R.id.id00b8, getString(R.string.str0327));
        selectAllItem = new TabBar.TabItem(R.id.id00b7, getString(R.string.str02cd));
        selectAllItem.setHidden(true);
        shareItem = new TabBar.TabItem(R.id.id00b0, getString(R.string.str0013));
        shareItem.setPrimary(true);
        shareItem.setDisabled(true);
        shareItem.setHidden(true);
        editItem = new TabBar.TabItem(R.id.id00b1, getString(R.string.str0018));
        actionBar.addRightItem(editItem);
        actionBar.addRightItem(deleteItem);
        actionBar.addLeftItem(clearItem);
        actionBar.addLeftItem(selectAllItem);
        actionBar.addLeftItem(shareItem);

        contentLayout = panel;

        return panel;
    }


    /**
     * With no cache entry it just loads the first page. With one, it runs the saved query or loads
     * enough pages to reach the saved row: at least 120 items, or position plus 20. Example:
     * position 150 loads 170, and position 30 loads 120. applyList later scrolls to the exact
     * position.
     */
    public final void restoreState(View view) {
        Bundle cacheBundle = BundleCache.getInstance().get("HISTORY_CACHE");
        if (cacheBundle == null) {
            viewModel.loadFirstPage();
            return;
        }
        recyclerView.setScrollY(cacheBundle.getInt("scrollY", 0));

        String query = cacheBundle.getString("query", "");
        if (!query.isEmpty()) {
            searchBox.setText(query);
            viewModel.search(query);
        } else {
            int limit = cacheBundle.getInt("position") + 20;
            viewModel.loadPages(Math.max(120, limit));
        }
    }

    /**
     * A null result from the view model means nothing was removed, so the adapter is left alone.
     * The header is read before its timestamp is dropped, because afterwards this position would
     * belong to the next row. If the removed row began a section, the row above is notified with
     * payload 1.
     */
    public final void removeItem(int index) {
        if (viewModel.removeItem(index) == null) {
            return;
        }

        SectionInfo section = cacheTracker.getHeaderForPosition(index);
        cacheTracker.removeTimestamp(index);
        historyAdapter.notifyItemRemoved(index);
        if (section.isFirst()) {
            historyAdapter.notifyItemChanged(index - 1, 1);
        }
    }

    /**
     * The query is always saved, but scroll values only when a child is laid out. Example: first
     * visible row 42 whose top is 15px above the list gives position 42 and offset -15. The entry
     * expires after 180 seconds.
     */
    public final void saveState() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            BundleCache.Builder builder = BundleCache.newBuilder().setKey("HISTORY_CACHE").setExpirySeconds(180)
                    .putString("query", searchBox.getText().toString());
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            View view = layoutManager.getChildAt(0);
            if (view != null) {
                builder.putInt("scrollY", recyclerView.getScrollY())
                        .putInt("position", layoutManager.getPosition(view))
                        .putInt("offset", view.getTop());
            }
            builder.commit();
        }
    }

    /**
     * Selection mode shows select-all and share and hides clear and delete; leaving it reverses
     * this. The edit label also changes.
     */
    public final void updateToolbarItems(boolean selectionMode) {
        editItem.setText(getString(selectionMode ? R.string.str0109 : R.string.str0018));
        selectAllItem.setHidden(!selectionMode);
        shareItem.setHidden(!selectionMode);
        clearItem.setHidden(selectionMode);
        deleteItem.setHidden(selectionMode);
        actionBar.updateItems(editItem, selectAllItem, shareItem, clearItem, deleteItem);
    }

    @Override
    public void onPause() {
        // State is written before super.onPause, while the views still hold the current query and
        // scroll position.
        saveState();
        KeyboardUtils.hideKeyboard(searchBox);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSelectionListener();
        fallbackDrawable = ThemeDrawables.getIcon(requireContext(), R.drawable.draw0052, R.string.str0338);
        DrawableUtils.setTint(fallbackDrawable, ThemeUtils.resolveThemeData(view.getContext(), R.attr.attr0023));
        ViewStyles.applyHeaderStyle(headerText);

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        historyAdapter = new SingleLayoutAdapter<HistoryItem>(ViewFactory.listItemType(), new ArrayList<>()) {
            @Override
            public void onViewCreated(View itemView) {
                ViewStyles.applyListTextStyle(itemView.findViewById(ViewFactory.TITLE_ID));
                ViewStyles.applyListTextStyle(itemView.findViewById(ViewFactory.SUBTITLE_ID));
                TextStyles.applyTypefaceRecursive(itemView.findViewById(ViewFactory.TITLE_ID));
                TextStyles.applyTypefaceRecursive(itemView.findViewById(ViewFactory.SUBTITLE_ID));
                // The checkbox neither takes clicks nor focus, so taps reach the row's click
                // listener, which handles selection.
                CheckBox checkBox = itemView.findViewById(ViewFactory.CHECKBOX_ID);
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
            }

            @Override
            public void bindItem(ItemViewHolder holder, HistoryItem item, int position) {
                // The checkbox appears only in selection mode. It shows as checked only when the
                // mode is on and this position is selected.
                holder.setVisible(ViewFactory.CHECKBOX_ID, selectionState.isSelectionMode());
                holder.setChecked2(ViewFactory.CHECKBOX_ID, selectionState.isSelectionMode() && selectionState.isSelected(position));
                ImageView iconView = holder.findView(ViewFactory.ICON_ID);
                boolean hasIcon = false;
                // Any failure while loading the favicon is swallowed, and the tinted fallback icon
                // is shown instead.
                Uri faviconPath = FaviconStore.getFaviconUri(HistoryFragment.this.requireContext(), item.getUrl());
                if (faviconPath != null) {
                    try {
                        iconView.setImageURI(faviconPath);
                        hasIcon = true;
                    } catch (Throwable ignored) {
                    }
                }
                if (!hasIcon) {
                    iconView.setImageDrawable(fallbackDrawable);
                }
                // Titles are cut to 256 characters before display.
                holder.setText2(ViewFactory.TITLE_ID, StringUtils.truncate(item.getTitle(), 256));
                holder.setText2(ViewFactory.SUBTITLE_ID, UrlUtils.INSTANCE.getDisplayUrl(item.getUrl()));
            }

            @Override
            public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
                // No payload means a full bind. Otherwise only Boolean payloads change anything,
                // and they set just the checkbox; other payloads, such as the Integer 1 from
                // removeItem, leave the row as it is.
                if (payloads.isEmpty()) {
                    super.onBindViewHolder(holder, position);
                    return;
                }
                for (Object payload : payloads) {
                    if (payload instanceof Boolean) {
                        holder.setChecked2(ViewFactory.CHECKBOX_ID, (Boolean) payload);
                    }
                }
            }
        };
        wrapperAdapter = new LoadMoreAdapter(historyAdapter);
        recyclerView.setAdapter(wrapperAdapter);
        historyAdapter.setClickListener((v, position) -> onItemClick(v, position));
        historyAdapter.setLongClickListener((v, position) -> onItemLongClick(v, position));

        Drawable clearDrawable = ThemeDrawables.getIcon(requireContext(), R.drawable.draw002a, R.string.str032b);
        if (clearDrawable != null) {
            clearDrawable.setColorFilter(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0023), PorterDuff.Mode.SRC_IN);
        }
        ViewUtils.addClearButton(searchBox, clearDrawable);

        // skip(1) drops the first emission. The 100 ms debounce collapses typing bursts into one
        // search, and observeOn moves results back to the main thread because debounce emits on
        // RxJava's computation scheduler. The subscription is tied to the view lifecycle, and
        // errors are logged with Timber.
        TextViewObservables.textChanges(searchBox)
                .skip(1L)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(query -> onQueryChanged(query), Timber::w);
        actionBar.setOnActionClickListener((button, item) -> onActionClick(button, item));
        // Connects the drag-select listener to the SelectionManager. A row is notified only when
        // setSelected reports a change, and canSelect ignores the position, depending only on
        // whether selection mode is on.
        SelectionStore selectionStore = new SelectionStore() {
            @Override
            public boolean isSelected(int index) {
                return selectionState.isSelected(index);
            }

            @Override
            public void setSelected(int index, boolean selected) {
                if (selectionState.setSelected(index, selected)) {
                    historyAdapter.notifyItemChanged(index, selected);
                }
            }

            @Override
            public boolean canSelect(int position) {
                return selectionState.isSelectionMode();
            }
        };
        selectionTracker = new DragSelectTouchListener(requireContext(), selectionStore);
        // The edge width is 48dp for right-to-left layouts and -48dp otherwise.
        selectionTracker.setEdgeWidth(ViewUtils.dpToPx(requireContext(), LocaleUtils.isRtl(requireContext()) ? 48f : -48f));
        selectionTracker.setListener(new DragSelectTouchListener.ModeListener() {
            @Override
            public void onSelectingChanged(boolean start) {
                // The view model's gesture handling is switched off while a drag selection is in
                // progress and back on when it ends.
                viewModel.setGestureEnabled(!start);
            }

            @Override
            public void onAutoScrollChanged(boolean scrolling) {
            }
        });
        recyclerView.addOnItemTouchListener(selectionTracker);

        viewModel.tabItemsLive.observe(getViewLifecycleOwner(), list -> applyList(list));
        // Registered with the view lifecycle owner, so the callback is dropped when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);
        viewModel.pageSelectionLive.observe(getViewLifecycleOwner(), integer -> onModeChanged(integer));

        footerAdapter = new ScrollLoadTrigger();
        footerAdapter.setLoadMoreListener(() -> refreshList());
        recyclerView.addOnScrollListener(footerAdapter);
        viewModel.loadingStateLive.observe(getViewLifecycleOwner(), b -> onLoadingChanged(b));

        // Runs last, after the observers are registered, so the list it loads reaches applyList.
        restoreState(view);
    }

    public final void deleteAll() {
        // While searching, every shown row is deleted, highest position first; with three rows
        // that is 2, 1, 0. Without a search, daily counts are loaded into the range dialog.
        if (searchBox.getText().length() > 0) {
            int count = historyAdapter.getItemCount();
            int[] positions = new int[count];
            for (int i = 0; i < count; i++) {
                positions[i] = (count - 1) - i;
            }
            confirmDelete(positions);
        } else {
            viewModel.loadDailyCounts().to(Observables.fromLiveData(getViewLifecycleOwner())).subscribe(list -> showSortDialog(list), Timber::e);
        }
    }

    public final void confirmDelete(int[] positions) {
        // Null or empty input does nothing. One position names the item's title in the message;
        // more than one shows the count.
        if (positions == null || positions.length == 0) {
            return;
        }
        String message = positions.length == 1
                ? getString(R.string.str00e4, historyAdapter.getItem(positions[0]).getTitle())
                : getString(R.string.str00e5, positions.length);
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0013)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (view, dialog) -> deleteItems(positions, view, dialog))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public final void deleteSelected() {
        // Only asks for confirmation when selection mode is on and at least one row is selected.
        if (selectionState.isSelectionMode() && selectionState.getSelectedCount() > 0) {
            confirmDelete(selectionState.getSelectedPositions(true));
        }
    }

    public final void setupSelectionListener() {
        selectionState.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onSelectionCountChanged(int selectedCount) {
                // Select-all counts as complete only when at least one row is selected and every
                // adapter row is. Example: 3 of 10 selected keeps the plain select-all label and
                // enables share with a label that includes the count 3.
                boolean selectAll = selectedCount > 0 && historyAdapter.getItemCount() == selectedCount;
                selectAllItem.setText((getString(selectAll ? R.string.str008d : R.string.str02cd)));
                shareItem.setDisabled(selectedCount <= 0);
                shareItem.setSelected(selectedCount > 0);
                shareItem.setText(selectedCount == 0 ? getString(R.string.str0013) : getString(R.string.str00e2, selectedCount));
                actionBar.updateItems(selectAllItem, shareItem);
            }

            @Override
            public void onSelectionModeChanged(boolean selecting) {
                // Every row is rebound so its checkbox shows or hides. On entering the mode, the
                // count handler runs once so the labels match the current selection.
                historyAdapter.notifyDataSetChanged();
                updateToolbarItems(selecting);
                if (selecting) {
                    onSelectionCountChanged(selectionState.getSelectedCount());
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a parent fragment; requireParentFragment throws IllegalStateException otherwise.
        // This runs before any view exists, so viewModel is ready by the time onViewCreated uses
        // it.
        viewModel = new ViewModelProvider(requireParentFragment(), AppComponent2.getViewModelFactory()).get(TabsViewModel.class);
    }
}
