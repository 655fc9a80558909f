/*
 * Shows a searchable list of bookmark folders and bookmarks, with a bottom action bar and a
 * multi-select mode. The fragment builds a SearchPanel view and fills its list from
 * BookmarkListViewModel LiveData. Taps, menus and bar actions go back to that view model, or to
 * the shared TabsViewModel when tabs are opened. SelectionManager holds the selection, and its
 * listener reshapes the action bar; a DragSelectTouchListener selects by swiping and an
 * ItemTouchHelper moves rows by handle drag. Folder, query and scroll position are written to
 * BundleCache on pause and read back when the view is recreated, and the restored flag holds back
 * queries and scroll jumps until the first list arrives.
 */
package app.bookmark.list;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.anchor.ViewAnchor;
import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.folder.BookmarkFolderFragment;
import app.bookmark.folder.FolderEditFragment;
import app.bookmark.folder.FolderEditFragment2;
import app.cache.BundleCache;
import app.data.model.HistoryItem;
import inject.AppComponent2;
import app.dialog.DialogBuilder;
import app.flags.OptionFlags;
import app.list.selection.DragSelectTouchListener;
import app.list.selection.SelectionStore;
import app.progress.TabBar;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.tabs4.TabsViewModel;
import app.tabs5.SearchPanel;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemAdapter;
import app.ui.list.SelectionManager;
import app.ui.util.DrawableUtils;
import app.ui.util.FragmentUtils;
import app.ui.util.LocaleUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.ui.util2.DownloadHelper;
import app.ui.util2.FileChooser;
import app.url.state.UrlEntry;
import app.util.ObjectUtils;
import app.util2.DateUtils2;
import app.util2.FileUtils;
import app.util2.InternalUrls;
import app.util2.IntentUtils;
import app.util2.KeyboardUtils;
import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

public class BookmarkFragment extends Fragment {

    public RecyclerView recyclerView;
    public ItemAdapter bookmarkAdapter;
    /**
     * Per-row binder registered with bookmarkAdapter for BookmarkEntry rows; it carries the
     * selection mode, the reorderable flag and the display mode, and the fragment must update it
     * before asking the adapter to rebind.
     */
    public BookmarkAdapter itemCallbacks;
    public SelectionManager selectionTracker;
    public EditText searchBox;
    public View contentView;
    public TabBar actionBar;

    public TabsViewModel folderViewModel;
    public BookmarkListViewModel bookmarkViewModel;

    public TabBar.TabItem selectAllAction;
    public TabBar.TabItem moveAction;
    public TabBar.TabItem copyAction;
    public TabBar.TabItem deleteAction;
    public TabBar.TabItem shareAction;
    public TabBar.TabItem moreAction;

    /**
     * The same SearchPanel returned from onCreateView, kept to toggle its empty view.
     */
    public SearchPanel stateLayout;
    public int sortOption = 0;

    public ItemTouchHelper itemTouchHelper;
    public DragSelectTouchListener selectionHelper;

    /**
     * Stays false until the first list is delivered to onBookmarksLoaded; until then
     * onQueryChanged ignores text changes and onFolderChanged does not reset the scroll, so the
     * cached position can be applied once.
     */
    public boolean restored = false;
    /**
     * Single progress dialog shared by import and export; showProgressDialog reuses it, and the
     * result handlers dismiss it through dismissDialog.
     */
    public DialogBuilder activeDialog;

    /**
     * Back presses are handled in priority order: leave selection mode, then clear a non-empty
     * search, then go up to the parent folder, and only at the root hand the press to the
     * activity.
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (selectionTracker.isSelectionMode()) {
                selectionTracker.setSelectionMode(false);
            } else if (searchBox.getText().length() > 0) {
                searchBox.setText("");
                searchBox.clearFocus();
                KeyboardUtils.hideKeyboard(searchBox);
            } else if (!BookmarkFolder.isEmptyId(bookmarkViewModel.getCurrentPath())) {
                // Navigate back to parent folder
                bookmarkViewModel.openFolderPath(bookmarkViewModel.getCurrentFolderOrRoot().getParentFolderId());
            } else {
                // The callback is disabled before re-dispatching, otherwise the activity's
                // dispatcher would route the same press straight back here.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    /**
     * Both launchers are created as field initializers so they exist before the fragment is
     * started, and they are used later by importBookmarks and exportBookmarks.
     */
    public final FileChooser importLauncher = new FileChooser(this);
    public final DownloadHelper exportLauncher = new DownloadHelper(this, "text/html");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The TabsViewModel is scoped to the parent fragment, so its state such as
        // pageSelectionLive and gesture enabling is shared with the host; the bookmark view model
        // is private to this fragment.
        folderViewModel = new ViewModelProvider(requireParentFragment(), AppComponent2.getViewModelFactory()).get(TabsViewModel.class);
        bookmarkViewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(BookmarkListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the layout in code with MATCH_PARENT (-1) in both directions and takes its list,
        // search field, empty view and bottom bar out of the SearchPanel.
        SearchPanel layout = (SearchPanel) new ViewAnchor<>(
                new SearchPanel(requireContext()),
                new ViewGroup.LayoutParams(-1, -1)).getView();
        recyclerView = layout.resultList;
        searchBox = layout.searchInput;
        contentView = layout.emptyView;
        actionBar = layout.bottomBar;

        // Only moreAction and selectAllAction start visible; move, copy, delete and share stay
        // hidden until applySelectionMode shows them, and delete and share also start disabled
        // until something is selected.
        moveAction = new TabBar.TabItem(R.id.id00b7, getString(R.string.str02cd));
        moveAction.setHidden(true);
        deleteAction = new TabBar.TabItem(R.id.id00b0, getString(R.string.str0013));
        deleteAction.setPrimary(true);
        deleteAction.setDisabled(true);
        deleteAction.setHidden(true);
        selectAllAction = new TabBar.TabItem(R.id.id00b1, getString(R.string.str0018));
        moreAction = new TabBar.TabItem(R.id.id00b4, getString(R.string.str020f));
        copyAction = new TabBar.TabItem(R.id.id00b5, getString(R.string.str0211));
        copyAction.setHidden(true);
        shareAction = new TabBar.TabItem(R.id.id00b6, getString(R.string.str0234));
        shareAction.setDisabled(true);
        shareAction.setHidden(true);

        actionBar.addLeftItem(moreAction);
        actionBar.addLeftItem(moveAction);
        actionBar.addLeftItem(copyAction);
        actionBar.addLeftItem(deleteAction);
        actionBar.addLeftItem(shareAction);
        actionBar.addRightItem(selectAllAction);

        this.stateLayout = layout;

        return layout;
    }

    @Override
    public void onPause() {
        // Saving here means the cache is refreshed each time the fragment leaves the foreground,
        // not just when it is destroyed.
        saveListState();
        KeyboardUtils.hideKeyboard(searchBox);
        super.onPause();
    }

    /**
     * Writes the current folder and query to BundleCache with a 180-second expiry; scroll data is
     * added only when the list has a visible child. For example, if the first visible row is
     * adapter position 12 with its top at -40 px, position 12 and offset -40 are stored and later
     * passed to scrollToPositionWithOffset.
     */
    public final void saveListState() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }
        BundleCache.Builder cacheBuilder = BundleCache.newBuilder()
                .setKey(BOOKMARK_CACHE_ID)
                .setExpirySeconds(BOOKMARK_CACHE_EXPIRY)
                .putString(KEY_FOLDER, bookmarkViewModel.getCurrentPath())
                .putString(KEY_QUERY, searchBox.getText().toString());
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        View firstVisible = lm.getChildAt(0);
        // With an empty list there is no child view, so only folder and query are cached and
        // restoring scrolls to the top.
        if (firstVisible != null) {
            cacheBuilder
                    .putInt(KEY_SCROLL_Y, recyclerView.getScrollY())
                    .putInt(KEY_POSITION, lm.getPosition(firstVisible))
                    .putInt(KEY_OFFSET, firstVisible.getTop());
        }
        cacheBuilder.commit();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the selection tracker must exist before the adapter callbacks reference
        // it, the adapter must exist before LiveData observers deliver lists, and restoreListState
        // comes last because it starts the first load.
        setupSelectionTracker();
        setupRecyclerView();
        observeViewModels();
        restoreListState();
    }

    public final void setupSelectionTracker() {
        selectionTracker = new SelectionManager();
        selectionTracker.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onSelectionModeChanged(boolean enabled) {
                // Rows may be dragged only in selection mode, with no search text and a sort order
                // other than 2; the same condition is reapplied in onBookmarksLoaded and checked
                // in DragCallback.onMove.
                itemCallbacks.setSelectionMode(enabled);
                itemCallbacks.setReorderable(
                        enabled && !hasSearchText()
                                && bookmarkViewModel.getSortOrder() != 2);
                // A full rebind is needed because every row's look changes with selection mode.
                bookmarkAdapter.notifyDataSetChanged();
                applySelectionMode(enabled);

                if (enabled) {
                    // Refreshes the bar labels for any selection that already exists when the mode
                    // turns on.
                    onSelectionCountChanged(selectionTracker.getSelectedCount());
                }
            }

            @Override
            public void onSelectionCountChanged(int count) {
                // Inside a subfolder without a search the first row is not selectable
                boolean selectAll = count > 0 && (!hasSearchText() && !BookmarkFolder.isEmptyId(
                        bookmarkViewModel.getCurrentPath())
                        ? bookmarkAdapter.getItemCount() - 1 == count
                        : bookmarkAdapter.getItemCount() == count);
                // The id00b7 button switches its label once every selectable row is selected. For
                // example, in a subfolder with 6 rows and 5 selected, 6 - 1 == 5 makes selectAll
                // true.
                moveAction.setText(getString(selectAll ? R.string.str008d : R.string.str02cd));
                copyAction.setDisabled(count <= 0);
                deleteAction.setDisabled(count <= 0);
                deleteAction.setSelected(count > 0);
                deleteAction.setText(count == 0 ? getString(R.string.str0013) : getString(R.string.str00e2, count));
                shareAction.setDisabled(count <= 0);
                // Only the four changed items are pushed to the bar, so the bar redraws just these
                // entries.
                actionBar.updateItems(moveAction, copyAction, deleteAction, shareAction);
            }
        });
    }

    public final void setupRecyclerView() {
        // DragCallback turns off long-press dragging, so drags start only through onStartDrag from
        // a row handle.
        itemTouchHelper = new ItemTouchHelper(new DragCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
        bookmarkAdapter = new ItemAdapter(Collections.emptyList());
        itemCallbacks = new BookmarkAdapter();
        itemCallbacks.setSelectionPredicate(position -> isItemSelected(position));
        itemCallbacks.setClickListener((view, position, item) -> onItemClicked(view, position, item));
        itemCallbacks.setLongClickListener((view, position, item) -> onItemLongClicked(view, position, item));
        itemCallbacks.setClickListener(holder -> onStartDrag(holder));
        // Maps the stored span count to a display mode: a span count of 1 gives mode 1 and any
        // other value gives mode 0, which is the mapping onSelectionMenuSelected writes back
        // through setSpanCount.
        itemCallbacks.setDisplayMode(bookmarkViewModel.getSpanCount() != 1 ? 0 : 1);
        bookmarkAdapter.register(BookmarkEntry.class, itemCallbacks);
        recyclerView.setAdapter(bookmarkAdapter);

        // Adapter between the swipe-select listener and SelectionManager; setSelected rebinds a
        // row only when the tracker reports that its state actually changed, which avoids
        // redundant row updates during a swipe.
        SelectionStore selectionStore = new SelectionStore() {
            @Override
            public boolean isSelected(int position) {
                return selectionTracker.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                if (selectionTracker.setSelected(position, selected)) {
                    bookmarkAdapter.notifyItemChanged(position, selected);
                }
            }

            @Override
            public boolean canSelect(int position) {
                return selectionTracker.isSelectionMode() && !bookmarkViewModel.isSelected(position);
            }
        };
        selectionHelper = new DragSelectTouchListener(requireContext(), selectionStore);
        // Uses 48 dp, with a positive sign for right-to-left layouts and a negative sign
        // otherwise, so the sign tracks the layout direction.
        selectionHelper.setEdgeWidth(ViewUtils.dpToPx(requireContext(), LocaleUtils.isRtl(requireContext()) ? 48.0F : -48.0F));
        selectionHelper.setListener(new DragSelectTouchListener.ModeListener() {
            @Override
            public void onSelectingChanged(boolean selecting) {
                // Disables the host's gesture while a swipe selection is in progress and restores
                // it when the swipe ends.
                folderViewModel.setGestureEnabled(!selecting);
            }

            @Override
            public void onAutoScrollChanged(boolean scrolling) {}
        });
        recyclerView.addOnItemTouchListener(selectionHelper);
        actionBar.setOnActionClickListener((button, item) -> onActionClicked(button, item));

        Drawable drawable = ThemeDrawables.getIcon(requireContext(), R.drawable.draw002a, R.string.str032b);
        if (drawable != null) {
            DrawableUtils.setTint(drawable, ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0023));
        }
        // The tinted icon is applied even when getIcon returned null.
        ViewUtils.setStartDrawable(searchBox, drawable);
        // Skip the initial text and wait until typing pauses before filtering
        TextViewObservables.textChanges(searchBox)
                .skip(1L)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(query -> onQueryChanged(query), Timber::w);

        // Any vertical scroll while the search field has focus drops the focus and the keyboard.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy != 0 && searchBox != null && searchBox.hasFocus()) {
                    searchBox.clearFocus();
                    KeyboardUtils.hideKeyboard(searchBox);
                }
            }
        });
    }

    public final void observeViewModels() {
        // Tied to the view lifecycle, so the callback is removed with the view and added again
        // when it is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);
        // Only the view-model page state equal to 1 keeps back handling enabled; see
        // onBackEnabledChanged.
        folderViewModel.pageSelectionLive.observe(getViewLifecycleOwner(), this::onBackEnabledChanged);
        bookmarkViewModel.getItems().observe(getViewLifecycleOwner(), this::onBookmarksLoaded);
        bookmarkViewModel.getEmptyState().observe(getViewLifecycleOwner(), this::onEmptyChanged);
        bookmarkViewModel.getCurrentFolder().observe(getViewLifecycleOwner(), this::onFolderChanged);
        bookmarkViewModel.getImportResult().observe(getViewLifecycleOwner(), this::showMoveResult);
        bookmarkViewModel.getExportMessage().observe(getViewLifecycleOwner(), this::showSearchMessage);
    }

    /**
     * With no cache entry, the root folder is opened. Otherwise the stored scrollY is applied, and
     * a stored query reopens the folder together with that search; the position and offset are
     * applied later, in onBookmarksLoaded.
     */
    public final void restoreListState() {
        Bundle cacheArgs = BundleCache.getInstance().get(BOOKMARK_CACHE_ID);
        if (cacheArgs == null) {
            bookmarkViewModel.openFolder(null);
        } else {
            int scrollY = cacheArgs.getInt(KEY_SCROLL_Y, 0);
            recyclerView.setScrollY(scrollY);

            String parentFolderId = cacheArgs.getString(KEY_FOLDER, "");
            String query = cacheArgs.getString(KEY_QUERY, "");
            if (!query.isEmpty()) {
                // Setting the text here emits a change through the debounced stream, but restored
                // is still false, so onQueryChanged skips it and the search is not started a
                // second time.
                searchBox.setText(query);
                bookmarkViewModel.openFolderByPath(query, parentFolderId);
            } else {
                bookmarkViewModel.openFolderPath(parentFolderId);
            }
        }
    }

    /**
     * Swaps the bar between its normal layout (more and select visible) and its selection layout
     * (move, copy, delete and share visible), and relabels the id00b1 button.
     */
    public final void applySelectionMode(boolean enabled) {
        moreAction.setHidden(enabled);
        selectAllAction.setText(getString(enabled ? R.string.str0109 : R.string.str0018));
        moveAction.setHidden(!enabled);
        copyAction.setHidden(!enabled);
        deleteAction.setHidden(!enabled);
        shareAction.setHidden(!enabled);
        actionBar.updateItems(moreAction, selectAllAction, moveAction, copyAction, deleteAction, shareAction);
    }

    private boolean isItemSelected(int position) {
        return selectionTracker.isSelected(position);
    }

    /**
     * In selection mode a tap toggles the row, except for immutable entries. Outside it, a tap
     * opens a folder or sends the bookmark URL to the tabs view model with mode 0.
     */
    private void onItemClicked(View view, int position, BookmarkEntry item) {
        if (selectionTracker.isSelectionMode()) {
            if (item.isImmutable()) return;
            selectionTracker.toggleSelection(position);
            bookmarkAdapter.notifyItemChanged(position, selectionTracker.isSelected(position));
        } else if (item.getFolder() != null) {
            bookmarkViewModel.openFolder(item.getFolder());

            // Clear search when opening subfolder
            if (hasSearchText()) {
                // Clearing the text passes through the debounced stream to onQueryChanged, which
                // then opens the empty path.
                searchBox.setText(null);
            }

        } else if (item.getItem() != null) {
            BookmarkItem bookmark = item.getItem();
            folderViewModel.openUrl(bookmark.getUrl(), 0);
        }
    }

    /**
     * Returns true when the long press was consumed. In a subfolder the folder at position 0 gets
     * no menu and returns false, which matches the rule that the first row there is never
     * selectable.
     */
    private boolean onItemLongClicked(View view, int position, BookmarkEntry item) {
        if (selectionTracker.isSelectionMode()) {
            // In selection mode a long press starts a swipe selection anchored at this row.
            selectionHelper.selectPosition(true, position);
            return true;
        }
        if (item.getFolder() != null) {
            if (BookmarkFolder.isEmptyId(bookmarkViewModel.getCurrentPath()) || position > 0) {
                showFolderMenu(item.getFolder(), view, position);
            } else {
                return false;
            }
        } else if (item.getItem() != null) {
            showBookmarkMenu(item.getItem(), view, position);
        }
        return true;
    }

    private void onStartDrag(RecyclerView.ViewHolder holder) {
        // Dragging is refused while a search is active, matching DragCallback.onMove.
        if (hasSearchText()) return;
        itemTouchHelper.startDrag(holder);
    }

    private void onActionClicked(View button, TabBar.TabItem item) {
        int itemId = item.getId();
        if (itemId == R.id.id00b1) {
            selectionTracker.setSelectionMode(!selectionTracker.isSelectionMode());
        } else if (itemId == R.id.id00b7) {
            // The first selectable row is 1 in a subfolder without a search and 0 otherwise. For
            // example, 6 rows with offset 1 and 5 selected calls deselectRange(1, 6) and rebinds 5
            // rows; with fewer selected it calls selectRange(1, 6).
            int offset = BookmarkFolder.isEmptyId(bookmarkViewModel.getCurrentPath()) || hasSearchText() ? 0 : 1;
            int count = bookmarkAdapter.getItemCount();
            // Nothing selectable: the list holds only the offset row, or is empty at the root.
            if (count == offset) {
                return;
            }
            if (count - offset == selectionTracker.getSelectedCount()) {
                selectionTracker.deselectRange(offset, count);
            } else {
                selectionTracker.selectRange(offset, count);
            }
            bookmarkAdapter.notifyItemRangeChanged(offset, count - offset);
        } else if (itemId == R.id.id00b0) {
            if (selectionTracker.getSelectedCount() == 0) {
                return;
            }
            // The confirmation only reaches deletion through onDeleteAllConfirmed; cancel does
            // nothing.
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0013)
                    .setMessage(R.string.str00fb)
                    .setPositiveButton(android.R.string.ok, this::onDeleteAllConfirmed)
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
        } else if (itemId == R.id.id00b5) {
            showFolderPicker();
        } else if (itemId == R.id.id00b4) {
            showSelectionMenu();
        } else if (itemId == R.id.id00b6) {
            // Positions are sorted ascending so the URLs, and therefore the tabs, follow list
            // order; the first entry is created with 1 and every later one with 3.
            int[] positions = selectionTracker.getSelectedPositions(false);
            Arrays.sort(positions);
            bookmarkViewModel.getSelectedUrlsAsync(positions)
                    .map(urls -> {
                        List<UrlEntry> urlEntries = new ArrayList<>();
                        int counts = urls.size();
                        for (int index = 0; index < counts; ++index) {
                            urlEntries.add(new UrlEntry(urls.get(index), index == 0 ? 1 : 3));
                        }
                        return urlEntries;
                    })
                    .to(Observables.fromLiveData(getViewLifecycleOwner()))
                    .subscribe(this::onExportListReady);
        }
    }

    private void onDeleteAllConfirmed(View view, DialogBuilder.DialogResult result) {
        // Passes true here, where the share and move paths pass false to getSelectedPositions.
        int[] positions = selectionTracker.getSelectedPositions(true);
        bookmarkViewModel.deleteSelected(positions);
    }

    private void onExportListReady(List<UrlEntry> list) {
        folderViewModel.openTabs(list);
    }

    private void onQueryChanged(CharSequence query) {
        if (!restored) return;
        // Every debounced edit, including clearing the field, reloads through openPath with the
        // full text.
        bookmarkViewModel.openPath(query.toString());
    }

    /**
     * Result handler for the folder picker opened by showFolderPicker. It moves the selected rows
     * only when a target id came back and it differs from the current folder, then unregisters
     * itself so a later picker result is not delivered twice.
     */
    private void onMoveResult(String requestKey, Bundle result) {
        String folderId = result.getString("result_id");
        String currentPath = bookmarkViewModel.getCurrentPath();
        if (folderId != null && !ObjectUtils.areEqual(folderId, currentPath)) {
            int[] positions = selectionTracker.getSelectedPositions(false);
            int maxPosition = 0;
            int minPosition = bookmarkAdapter.getItemCount();
            for (int position : positions) {
                maxPosition = Math.max(maxPosition, position);
                minPosition = Math.min(minPosition, position);
            }
            bookmarkViewModel.moveSelectedTo(positions, folderId);
        }
        requireParentFragment().getParentFragmentManager().clearFragmentResultListener(BookmarkFolderFragment.TAG);
    }

    /**
     * An empty list leaves allImmutable true, just like a list of only immutable rows, so in both
     * cases selection mode ends and the id00b1 button is disabled.
     */
    private void onBookmarksLoaded(List<BookmarkEntry> items) {
         boolean allImmutable = true;
         for (BookmarkEntry item : items) {
             if (!item.isImmutable()) {
                 allImmutable = false;
                 break;
             }
         }

         if (selectionTracker.isSelectionMode()) {
             if (allImmutable) {
                 selectionTracker.setSelectionMode(false);
             } else {
                 // A new list can put different rows at the old positions, so any selection that
                 // stays in mode is cleared.
                 selectionTracker.clearSelection();
             }
         }

         selectAllAction.setDisabled(allImmutable);
         actionBar.updateItem(selectAllAction);

         // In selection mode the adapter is rebound fully so every row redraws its selection
         // state; otherwise DiffUtil compares the previous list with the new one and dispatches
         // only the changes.
         if (selectionTracker.isSelectionMode()) {
             itemCallbacks.setReorderable(!hasSearchText()
                     && bookmarkViewModel.getSortOrder() != 2);
             bookmarkAdapter.setItems(items);
             bookmarkAdapter.notifyDataSetChanged();
         } else {
             DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                     new BookmarkDiffCallback(bookmarkAdapter.getItems(), items));
             bookmarkAdapter.setItems(items);
             diffResult.dispatchUpdatesTo(bookmarkAdapter);
         }

         // Runs only for the first list after the view is created: it reads the cached
         // first-visible position and pixel offset, both defaulting to 0, and scrolls there.
         if (!restored) {
             restored = true;

             Bundle cacheArgs = BundleCache.getInstance().get(BOOKMARK_CACHE_ID);
             int scrollTop = 0;
             int scrollLeft = 0;
             if (cacheArgs != null) {
                 scrollTop = cacheArgs.getInt(KEY_POSITION, 0);
                 scrollLeft = cacheArgs.getInt(KEY_OFFSET, 0);
             }
             restoreScrollPosition(scrollTop, scrollLeft);
         }
     }

    private void onEmptyChanged(Boolean show) {
        stateLayout.setEmpty(show);
    }

    private void onFolderChanged(BookmarkFolder folder) {
        // At the root the hint is a fixed string; inside a folder the hint is a formatted string
        // that includes the folder title.
        searchBox.setHint(BookmarkFolder.isEmptyId(folder.getId()) ? getString(R.string.str02c4)
                : getString(R.string.str02b6, folder.getTitle()));
        // After the first load, each folder change resets the list to the top instead of keeping
        // the old scroll.
        if (restored) {
            restoreScrollPosition(0, 0);
        }
    }

    private void onBackEnabledChanged(Integer state) {
        backPressCallback.setEnabled(state == 1);
    }

    public final void importBookmarks() {
        // Lets the user pick an HTML file and hands it to onImportFileSelected.
        importLauncher.pick(new String[]{"text/html"}, this::onImportFileSelected);
    }

    private void onImportFileSelected(Uri uri) {
        // A null uri is ignored and no progress dialog is shown.
        if (uri != null) {
            showProgressDialog();
            bookmarkViewModel.importBookmarks(FileUtils.openInputStream2(requireContext(), uri));
        }
    }

    public final void exportBookmarks() {
        // The file name is built from two string resources, today's date and an .html suffix, all
        // joined by underscores.
        String today = DateUtils2.today();
        String title = requireContext().getResources().getString(R.string.str006c)
                + "_" + getString(R.string.str0007) + "_" + today + ".html";
        exportLauncher.download(title, this::onExportFileChosen);
    }

    public final void onExportFileChosen(Uri uri, String title) {
        // No export starts and no progress dialog is shown when no destination uri is returned.
        if (uri == null) return;
        showProgressDialog();
        bookmarkViewModel.exportBookmarks(FileUtils.openOutputStream(requireContext(), uri), title);
    }

    /**
     * The five labels map to positions 0 to 4 handled in onFolderMenuSelected; bookmark rows use
     * the same first five labels plus two more.
     */
    public final void showFolderMenu(BookmarkFolder folder, View anchor, int position) {
        DialogBuilder.create(requireContext())
                .setItems(new String[]{getString(R.string.str0025), getString(R.string.str0026),
                        getString(R.string.str0018), getString(R.string.str0002), getString(R.string.str0013)},
                        (parent, v, pos, id) -> onFolderMenuSelected(folder, parent, v, pos, id))
                .showAsDropDown(anchor);
    }

    public final void showBookmarkMenu(BookmarkItem bookmark, View anchor, int position) {
        DialogBuilder.create(requireContext())
                .setItems(new String[]{getString(R.string.str0025), getString(R.string.str0026),
                                getString(R.string.str0018), getString(R.string.str0002), getString(R.string.str0013),
                                getString(R.string.str000e), getString(R.string.str0032)},
                        (parent, v, pos, id) -> onBookmarkMenuSelected(bookmark, parent, v, pos, id))
                .showAsDropDown(anchor);
    }

    private void onFolderMenuSelected(BookmarkFolder folder, AdapterView<?> parent, View view, int position, long id) {
        if (position == 0 || position == 1) {
            // Position 0 gives 2 and position 1 gives 1; that value goes only to the first
            // UrlEntry, and the rest get 3.
            int where = position != 0 ? 1 : 2;
            bookmarkViewModel.getFolderUrlsAsync(folder.getId())
                    .map(urls -> {
                        List<UrlEntry> urlEntries = new ArrayList<>();
                        int counts = urls.size();
                        for (int index = 0; index < counts; ++index) {
                            urlEntries.add(new UrlEntry(urls.get(index), index == 0 ? where : 3));
                        }
                        return urlEntries;
                    })
                    .to(Observables.fromLiveData(getViewLifecycleOwner()))
                    .subscribe(this::onCopyListReady);
        } else if (position == 2) {
            openFolderEditor(folder.getId(), null);
        } else if (position == 4) {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0212)
                    .setMessage(getString(R.string.str00e1, folder.getTitle()))
                    .setPositiveButton(android.R.string.ok, (v, result) -> onDeleteConfirmed(folder, v, result))
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
        } else if (position == 3) {
            String title = folder.getTitle();
            // Builds an internal URL from the folder id and title and passes it, with the title,
            // to the tabs view model; the popup appears only when that call returns true.
            String url = InternalUrls.buildBookmarksFolderUrl(folder.getId(), title);
            HistoryItem item = new HistoryItem(url, title);
            if (folderViewModel.deleteTabItem(item)) {
                UiMessages.showPopupRes(requireContext(), R.string.str0048);
            }
        }
    }

    private void onCopyListReady(List<UrlEntry> entries) {
        folderViewModel.openTabs(entries);
    }

    private void onDeleteConfirmed(BookmarkFolder folder, View view, DialogBuilder.DialogResult result) {
        bookmarkViewModel.deleteFolder(folder.getId());
        // The same flag is set after a drag reorder changes a position.
        OptionFlags.getInstance().setUnderlined(true);
    }

    private void onBookmarkMenuSelected(BookmarkItem bookmark, AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
            case 1:
                // Position 0 gives 2 and position 1 gives 1, passed to openUrl as the second
                // argument.
                int where = position != 1 ? 2 : 1;
                folderViewModel.openUrl(bookmark.getUrl(), where);
                break;
            case 2:
                openBookmarkEditor(bookmark.getId(), bookmark.getFolderId());
                break;
            case 3:
                String url = bookmark.getUrl();
                String title = bookmark.getTitle();
                HistoryItem item = new HistoryItem(url, title);
                if (folderViewModel.deleteTabItem(item)) {
                    UiMessages.showPopupRes(requireContext(), R.string.str0048);
                }
                break;
            case 4:
                DialogBuilder.create(requireContext())
                        .setTitle2(R.string.str0013)
                        .setMessage(getString(R.string.str00e4, bookmark.getTitle()))
                        .setPositiveButton(android.R.string.ok, (v, result) -> onBookmarkDeleteConfirmed(bookmark, v, result))
                        .setNeutralButton(android.R.string.cancel, null)
                        .show();
                break;
            case 5:
                UiMessages.copyWithMessageRes(requireContext(), bookmark.getUrl(), R.string.str03aa);
                break;
            case 6:
                IntentUtils.shareText(requireContext(), bookmark.getUrl());
                break;
            default:
                break;
        }
    }

    private void onBookmarkDeleteConfirmed(BookmarkItem bookmark, View view, DialogBuilder.DialogResult result) {
        bookmarkViewModel.deleteBookmark(bookmark.getId());
    }

    /**
     * The menu entries are identified by fixed ids rather than positions, because the display-mode
     * entry varies and the import and export entries appear only at the root, which shifts
     * positions.
     */
    public final void showSelectionMenu() {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        List<DialogBuilder.ListItem> items = new ArrayList<>();
        items.add(new DialogBuilder.ListItem(5, getString(R.string.str0000)));
        items.add(new DialogBuilder.ListItem(1, getString(R.string.str0219)));
        items.add(new DialogBuilder.ListItem(2, getString(R.string.str02fa)));
        // Only the entry that switches to the other mode is offered: id 6 when the mode is 1, id 7
        // otherwise.
        if (itemCallbacks.getDisplayMode() == 1) {
            items.add(new DialogBuilder.ListItem(6, getString(R.string.str018f)));
        } else {
            items.add(new DialogBuilder.ListItem(7, getString(R.string.str02e3)));
        }
        if (BookmarkFolder.isEmptyId(bookmarkViewModel.getCurrentPath())) {
            items.add(new DialogBuilder.ListItem(3, getString(R.string.str01a8)));
            items.add(new DialogBuilder.ListItem(4, getString(R.string.str014b)));
        }
        dialog.setListItems(items, (parent, view, position, id) ->
                onSelectionMenuSelected(parent, view, position, id));
        View button = actionBar.findItemView(R.id.id00b4);
        if (button != null) {
            // Drops down from the more button, shifted left by its own width; if the bar has no
            // view for that id, a plain dialog is shown instead.
            dialog.showAsDropDown(button, -button.getWidth(), 0);
        } else {
            dialog.show();
        }
    }

    private void onSelectionMenuSelected(AdapterView<?> parent, View view, int position, long id) {
        if (id == 1) {
            openFolderEditor(null, bookmarkViewModel.getCurrentPath());
        } else if (id == 2) {
            showSortMenu();
        } else if (id == 3) {
            importBookmarks();
        } else if (id == 4) {
            exportBookmarks();
        } else if (id == 5) {
            openBookmarkEditor(null, bookmarkViewModel.getCurrentPath());
        } else if (id == 6 || id == 7) {
            // Id 6 selects mode 0 and id 7 mode 1. The mode is used as the rebind payload so
            // visible rows can update in place, and it is stored as the span count for the next
            // view creation.
            int searchState = id == 6 ? 0 : 1;
            itemCallbacks.setDisplayMode(searchState);
            bookmarkAdapter.notifyItemRangeChanged(0, bookmarkAdapter.getItemCount(), searchState);
            bookmarkViewModel.setSpanCount(searchState);
        }
    }

    public final void showSortMenu() {
        // Returns quietly when the fragment is detached, because the dialog needs a context.
        if (getContext() == null) return;
        // The checked item is the current sort order, so the three labels correspond to orders 0,
        // 1 and 2; the chosen index is stored unchanged.
        DialogBuilder dialog = DialogBuilder.create(getContext())
                .setSingleChoiceItems(new String[]{getString(R.string.str02f9),
                                getString(R.string.str02f8), getString(R.string.str02f7)},
                        bookmarkViewModel.getSortOrder(), (parent, view, which, id) ->
                                onSortOptionSelected(parent, view, which, id));

        View button = actionBar.findItemView(R.id.id00b4);
        if (button != null) {
            dialog.showAsDropDown(button, -button.getWidth(), 0);
        } else {
            dialog.show();
        }
    }

    private void onSortOptionSelected(AdapterView<?> parent, View view, int which, long id) {
        bookmarkViewModel.setSortOrder(which);
    }

    /**
     * Registers for the editor result before navigating, on the fragment manager of the parent
     * fragment (or of this fragment when there is no parent), and then replaces that same host. A
     * null or empty id opens the editor for a new entry in parentId; otherwise it edits the
     * existing bookmark.
     */
    public final void openBookmarkEditor(String id, String parentId) {
        (getParentFragment() == null ? this : getParentFragment()).getParentFragmentManager().setFragmentResultListener(FolderEditFragment2.TAG,
                this.getViewLifecycleOwner(), this::onFolderEditResult);

        Bundle args;
        if (StringUtils.isEmpty(id)) {
            args = FolderEditFragment2.createEditArgs(null, null, parentId, false);
        } else {
            args = FolderEditFragment2.createFavoriteArgs(id, false);
        }

        FragmentUtils.replaceWithArgs(getParentFragment() == null ? this : getParentFragment(), FolderEditFragment2.class, args);
    }

    /**
     * Same pattern for folders; a non-null id switches the editor to edit mode, and a null id
     * creates a folder under parentId. Unlike the bookmark editor, this listener is bound to the
     * fragment's own lifecycle rather than the view's.
     */
    public final void openFolderEditor(String id, String parentId) {
        (getParentFragment() == null ? this : getParentFragment()).getParentFragmentManager().setFragmentResultListener(FolderEditFragment.TAG,
                this, this::onFolderCreated);
        boolean editing = id != null;
        FragmentUtils.replaceWithArgs(getParentFragment() == null ? this : getParentFragment(), FolderEditFragment.class,
                FolderEditFragment.newArguments(id, parentId, editing));
    }

    private static final String KEY_FOLDER = "folder";
    private static final String KEY_QUERY = "query";
    private static final String KEY_SCROLL_Y = "scrollY";
    private static final String KEY_POSITION = "position";
    private static final String KEY_OFFSET = "offset";

    private static final String BOOKMARK_CACHE_ID = "BOOKMARK_CACHE";
    /**
     * Expiry in seconds passed to BundleCache, so a saved list state lasts three minutes.
     */
    private static final int BOOKMARK_CACHE_EXPIRY = 180;

    /**
     * Replaces the cached state with only the given folder when it differs from the cached one,
     * discarding the cached query and scroll position so the next restore opens that folder at the
     * top; if the folder matches, the existing entry is kept untouched.
     */
    public static void rememberFolder(String location) {
        String folder = null;
        Bundle prevArgs = BundleCache.getInstance().get(BOOKMARK_CACHE_ID);
        if (prevArgs != null) {
            folder = prevArgs.getString(KEY_FOLDER);
        }
        if (folder == null || !folder.equals(location)) {
            BundleCache.getInstance().remove(BOOKMARK_CACHE_ID);
            BundleCache.newBuilder()
                    .setKey(BOOKMARK_CACHE_ID)
                    .setExpirySeconds(BOOKMARK_CACHE_EXPIRY)
                    .putString(KEY_FOLDER, location)
                    .commit();
        }
    }

    /**
     * Export outcome: null shows one popup, a non-empty message shows a dialog with that text, and
     * an empty string shows a different popup. The progress dialog is dismissed first in every
     * case.
     */
    public final void showSearchMessage(String message) {
        dismissDialog();
        if (message == null) {
            UiMessages.showPopupRes(requireContext(), R.string.str021d);
        } else if (!message.isEmpty()) {
            UiMessages.showMessage(requireContext(), getString(R.string.str00f9), getString(R.string.str014c, message));
        } else {
            UiMessages.showPopupRes(requireContext(), R.string.str0085);
        }
    }

    /**
     * The first argument is an adapter position and the second a pixel offset from the top,
     * despite the parameter names.
     */
    public final void restoreScrollPosition(int scrollTop, int scrollLeft) {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollTop, scrollLeft);
        }
    }

    public final boolean hasSearchText() {
        return searchBox.getText().length() > 0;
    }

    public final void showProgressDialog() {
        // Reuses an existing dialog rather than stacking a second one; the dialog cannot be
        // cancelled by back or an outside touch, so only dismissDialog closes it.
        if (activeDialog != null) {
            activeDialog.show();
            return;
        }
        activeDialog = DialogBuilder.create(requireContext())
                .setLoadingMessage(R.string.a0s)
                .setCancelable2(false)
                .setCanceledOnTouchOutside(false);
        activeDialog.show();
    }

    public final void dismissDialog() {
        if (activeDialog == null) return;
        activeDialog.dismiss();
        activeDialog = null;
    }

    /**
     * Import outcome: a positive count is shown in a formatted popup, and zero or a negative value
     * shows a fixed message.
     */
    public void showMoveResult(int movedCount) {
        dismissDialog();
        if (movedCount > 0) {
            UiMessages.showPopup(requireContext(), getString(R.string.str0086, movedCount));
        } else {
            UiMessages.showPopupRes(requireContext(), R.string.str01a7);
        }
    }

    public final void showFolderPicker() {
        // onMoveResult clears this listener once it has handled the result.
        requireParentFragment().getParentFragmentManager().setFragmentResultListener(BookmarkFolderFragment.TAG, this, this::onMoveResult);
        FragmentUtils.replaceWithArgs(requireParentFragment(), BookmarkFolderFragment.class,
                BookmarkFolderFragment.createArguments(bookmarkViewModel.getCurrentPath(), true));
    }

    private void onFolderEditResult(String requestKey, Bundle result) {
        String folderId = result.getString("id");
        boolean folderCreated = result.getBoolean("folder_created", false);
        // Refreshes when an id came back or the folder_created flag is set, then unregisters using
        // the same host choice as openBookmarkEditor.
        if (folderId != null || folderCreated) {
            bookmarkViewModel.refresh();
        }
        (getParentFragment() == null ? this : getParentFragment()).getParentFragmentManager().clearFragmentResultListener(requestKey);
    }

    private void onFolderCreated(String requestKey, Bundle result) {
        String folderId = result.getString("id");
        if (folderId != null) {
            bookmarkViewModel.refresh();
        }
        (getParentFragment() == null ? this : getParentFragment()).getParentFragmentManager().clearFragmentResultListener(requestKey);
    }

    /**
     * Handle-driven reordering. onMove validates each step and animates it, onMoved reports each
     * step to the view model, and onSelectedChanged records the start position and commits the
     * whole drag when the row is released.
     */
    public class DragCallback extends ItemTouchHelper.SimpleCallback {

        public int dragFrom;
        public int dragTo;
        public boolean dragging = false;

        public DragCallback() {
            // Drag directions 3 are ItemTouchHelper.UP | DOWN; swipe directions 0 turn swiping
            // off.
            super(3, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder
                viewHolder, RecyclerView.ViewHolder target) {
            // getItemCount() of the view model marks the boundary between the two groups. For
            // example, with a count of 4, a move from 5 to 3 is refused and a move from 2 to 3 is
            // allowed; in a subfolder, any move from or onto row 0 is also refused.
            if (bookmarkViewModel.getSortOrder() == 2 || hasSearchText()) {
                return false;
            }
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Folders and bookmarks are only reordered within their own group
            if (from >= bookmarkViewModel.getItemCount()) {
                if (to < bookmarkViewModel.getItemCount()) {
                    return false;
                }
            } else {
                if (!BookmarkFolder.isEmptyId(bookmarkViewModel.getCurrentPath()) && (from == 0 || to == 0)) {
                    return false;
                }
                if (to >= bookmarkViewModel.getItemCount()) {
                    return false;
                }
            }
            bookmarkAdapter.notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPosition,
                RecyclerView.ViewHolder target, int toPosition, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPosition, target, toPosition, x, y);
            // Each intermediate step is forwarded to the view model, and dragTo tracks the last
            // target so the release can compare it with dragFrom.
            bookmarkViewModel.moveItem(fromPosition, toPosition);
            dragTo = toPosition;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // actionState 2 is ItemTouchHelper.ACTION_STATE_DRAG; the start position is recorded
            // and the row is highlighted only when a drag begins.
            if (actionState != 0 && viewHolder != null) {
                dragging = actionState == 2;
                dragFrom = viewHolder.getAdapterPosition();
                dragTo = dragFrom;
                if (dragging) {
                    viewHolder.itemView.setBackgroundColor(ResourceUtils.getColor(
                            requireContext(), R.color.color000f));
                }
            }
            // On release, when actionState is ACTION_STATE_IDLE (0), the move is committed only if
            // the row ended somewhere new. For example, dragging from 2 to 5 moves the selection
            // state and calls moveSelected(2, 5).
            if (dragging && actionState == 0) {
                dragging = false;
                if (dragFrom != dragTo) {
                    OptionFlags.getInstance().setUnderlined(true);
                    selectionTracker.moveSelection(dragFrom, dragTo);
                    bookmarkViewModel.moveSelected(dragFrom, dragTo);
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Restores the row's normal background after the drag highlight, because the recycled
            // view would otherwise keep it.
            ViewUtils.setBackground(viewHolder.itemView,
                    ResourceUtils.getDrawable(viewHolder.itemView.getContext(), R.drawable.draw000f));
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

}
