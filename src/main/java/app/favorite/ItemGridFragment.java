/*
 * Shows the history store's sorted items as a thumbnail grid under a title and an edit action, all
 * built in code. onViewCreated sets up several parts: the adapter, a GridLayoutManager whose span
 * count updateLayout derives from screen width, an ItemTouchHelper for drag reordering, and an
 * observer of the view model's remove requests. It then loads the items on an io thread and shows
 * them on the main thread. The items list is shared with the adapter by reference, so each edit
 * here is paired with an adapter notify call. Deleting removes a cell from the list and the store
 * at once and offers a popup that reinserts a copy.
 */
package app.favorite;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.ViewModelProvider;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.flags.OptionFlags;
import app.history.HistoryStore;
import app.data.model.HistoryItem;
import inject.AppComponent2;
import app.ui.fragment.ReloadableFragment;
import app.rx.bind.Observables;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.IconCache;
import app.util2.UiThreads;
import app.util2.ViewStyles;
import app.anchor.ViewAnchor;
import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class ItemGridFragment extends ReloadableFragment {
    public RelativeLayout rootLayout;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public FavoriteThumbnailAdapter adapter;
    /**
     * Same list instance the adapter displays; loads, drags, deletions, restores and updates all
     * change it in place rather than replacing it.
     */
    public List<HistoryItem> items;
    public HistoryStore repository;
    /**
     * Obtained from the parent fragment's ViewModelProvider, so pass count, edit mode and favorite
     * requests are shared with PagerFragment; stays null when there is no parent.
     */
    public PageViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = AppComponent2.getHistoryStore();
        items = new ArrayList<>();
        if(getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(PageViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
        rootLayout = new ViewAnchor<>(new RelativeLayout(requireContext()), frameParams).getView();

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
        int titleId = ViewUtils.loadContainerId();
        TextView titleView = new ViewAnchor<>(new TextView(requireContext()),
                titleParams)
                .setId(titleId)
                .setHeight(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0006))
                .setCenter(9)
                .apply(this::styleTitleView).getView();

        RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(-2, -2);

        TextView actionView = new ViewAnchor<>(new TextView(requireContext()),
                actionParams)
                .setRules(144, titleView.getId())
                .setCenter(8)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply(this::styleActionView).getView();

        RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(-1, -2);
        this.recyclerView = new ViewAnchor<>(new RecyclerView(requireContext()),
            recyclerParams)
            .setRules(32, titleView.getId())
            .apply(this::setupRecycler).getView();

        rootLayout.addView(titleView);
        rootLayout.addView(actionView);
        rootLayout.addView(recyclerView);
        return rootLayout;
    }

    private void styleTitleView(TextView view) {
        view.setText(R.string.str001f);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ThemeDrawables.getTextColor(requireContext()));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getLargeSize(requireContext()));
        view.setTypeface(Typeface.DEFAULT_BOLD);
        ViewStyles.setEndEllipsis(view);
    }

    /**
     * PagerFragment observes editModeData and, on any value, posts the favoriteChanged result and
     * presses back on the activity.
     */
    private void onEditClick(View view) {
        viewModel.setEditMode(true);
    }

    private void styleActionView(TextView view) {
        view.setOnClickListener(this::onEditClick);
        view.setText(R.string.str0109);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ThemeDrawables.getBorderColor(requireContext()));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(requireContext()));
        ViewStyles.setEndEllipsis(view);
    }

    private void setupRecycler(RecyclerView recyclerView) {
        ViewStyles.styleEdgeEffect(this.recyclerView);
        ViewStyles.applyOverScrollMode(recyclerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextStyles.applyTypefaceRecursive(view);
        this.adapter = new FavoriteThumbnailAdapter(items, IconCache.getIconDirectory(requireContext()),
            AppComponent2.getReaderSettings().getRendererOptions(), requireContext().getResources());
        // A tap on a cell adds the item to the edit page; a tap on its badge deletes it.
        this.adapter.setClickListener(this::onItemClick);
        this.adapter.setOnItemClickListener(this::onItemDeleteClick);

        // The initial span count of 4 is replaced right away by updateLayout, which uses the whole
        // screen width from the system configuration, converted to pixels.
        this.layoutManager = new GridLayoutManager(requireContext(), 4);
        updateLayout(ViewUtils.dpToPx(requireContext(), Resources.getSystem().getConfiguration().screenWidthDp));
        this.recyclerView.setLayoutManager(layoutManager);
        androidx.recyclerview.widget.RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setChangeDuration(100L);
        this.recyclerView.setItemAnimator(itemAnimator);
        this.recyclerView.setAdapter(adapter);

        // Drag flags 51 combine ItemTouchHelper UP, DOWN, START and END (1 + 2 + 16 + 32), so
        // cells can be dragged in every direction; swipe flags are 0.
        ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(51, 0) {
            public int fromPosition;
            public int toPosition;
            public boolean dragging;

            // Only tells the adapter about the move; returning true makes ItemTouchHelper call
            // onMoved, which reorders the backing list to match.
            @Override
            public boolean onMove(RecyclerView recycler, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                int from = holder.getAbsoluteAdapterPosition();
                int to = target.getAbsoluteAdapterPosition();
                getAdapter(ItemGridFragment.this).notifyItemMoved(from, to);
                return true;
            }

            // Deletes through deleteItem, the same path as the delete badge, including the undo
            // popup.
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                int position = holder.getAbsoluteAdapterPosition();
                deleteItemAt(ItemGridFragment.this, position);
            }

            // Keeps the list in step with the adapter: for [A, B, C] moving from 0 to 2, removing
            // A gives [B, C] and adding it at 2 gives [B, C, A]. toPosition tracks the latest
            // target.
            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                HistoryItem item = (HistoryItem) getItems(ItemGridFragment.this).remove(fromPos);
                getItems(ItemGridFragment.this).add(toPos, item);
                toPosition = toPos;
            }

            // Store writes happen once per drag: the start position is recorded when a drag
            // begins, and a single moveEntry from start to final position runs on release.
            // Dragging a cell from 1 through 2 to 3 writes moveEntry(1, 3) once; dropping it back
            // at 1 writes nothing.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                super.onSelectedChanged(holder, actionState);
                // action state 0 is idle, 2 is dragging
                if (actionState != 0 && holder != null) {
                    dragging = actionState == 2;
                    toPosition = fromPosition = holder.getAbsoluteAdapterPosition();
                }

                if (dragging && actionState == 0) {
                    dragging = false;
                    if (fromPosition != toPosition) {
                        OptionFlags.getInstance().setSansSerif(true);
                        UiThreads.runInBackground(() -> getRepository(ItemGridFragment.this).moveEntry(fromPosition, toPosition));
                    }
                }
            }
        };
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
        // Items posted through the view model's removeFavorite replace the grid entry with the
        // same id via updateItem, tied to the view's lifecycle.
        viewModel.favoriteRemoveRequestData.observe(getViewLifecycleOwner(), this::updateItem);
        loadData();
    }

    /**
     * Clearing the pass count lets the new width alone decide the columns, so a count passed in
     * through arguments no longer acts as a minimum after a rotation or resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int currentOrientation = requireContext().getResources().getConfiguration().orientation;
        int newOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if(viewModel != null && recyclerView != null && layoutManager != null) {
            viewModel.setPassCount(0);
            updateLayout(ViewUtils.dpToPx(requireContext(), newConfig.screenWidthDp));
        }
    }

    /**
     * Example: with thumb width 200 px and 18 dp = 36 px, itemWidth is 236, and a 540 dp cap of
     * 1080 px gives maxFit 4. With the extra slot reserved and screenWidth 1000, i = 4 needs 1180
     * and fails, i = 3 needs 944 and fits, so 3 columns; leftover 1000 - 708 = 292 gives 146 px
     * padding per side.
     */
    public final void updateLayout(int screenWidth) {
        if(recyclerView == null || layoutManager == null) return;
        int itemWidth = adapter.getThumbWidth() + ViewUtils.dpToPx(requireContext(), 18.0F);
        int maxFit = ViewUtils.dpToPx(requireContext(), 540.0F) / itemWidth;
        // When the bitmap cache's getBackground is false, the fit test counts one item width more
        // than the number of columns it returns.
        boolean panelEnabled = !AppComponent2.getReaderSettings().getBitmapCache().getBackground();

        // calculatedCount keeps maxFit / 2 if no i from maxFit down to 0 passes the width test.
        int calculatedCount = maxFit / 2;
        for(int i = maxFit ; i >= 0 ; i--) {
            int columns = i + (panelEnabled ? 1 : 0);
            if(screenWidth >= itemWidth * columns) {
                calculatedCount = i;
                break;
            }
        }
        //Max Value of Column Fit the Screen
        Timber.d("calc count: %d, pass count: %d", calculatedCount, viewModel.getPassCount());
        // The pass count, set from PagerFragment's count argument, acts as a floor on the column
        // count.
        int finalCount = Math.max(calculatedCount, viewModel.getPassCount());

        int leftOver = screenWidth - (itemWidth * finalCount);
        int padding = leftOver / 2;
        // If the floor exceeds what fits, leftover is negative and the padding is reset to 0
        // instead.
        if(padding > 0) {
            recyclerView.setPadding(padding, 0, padding, 0);
        }else {
            recyclerView.setPadding(0, 0, 0, 0);
        }
        layoutManager.setSpanCount(finalCount);
    }

    /**
     * getAllSorted runs on an io thread and showItems on the main thread; the subscription goes
     * through Observables.fromLiveData with the view lifecycle owner, and failures are passed to
     * Timber.e.
     */
    public final void loadData() {
        Single.fromCallable(this::loadItems)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveData(getViewLifecycleOwner()))
            .subscribe(this::showItems, Timber::e);
    }

    private List loadItems() {
        return repository.getAllSorted();
    }

    /**
     * Contents are replaced in place because the adapter holds this same list; a full data-set
     * change is reported since the whole list may differ.
     */
    private void showItems(List list) {
        this.items.clear();
        this.items.addAll(list);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Sends the tapped item as an add request; the view model then selects pager page 1.
     */
    private void onItemClick(View view, int position) {
        viewModel.addFavorite(items.get(position));
    }

    private void onItemDeleteClick(View view, int position) {
        deleteItem(position);
    }

    /**
     * Calls with a null list or an out-of-range position are ignored. The item leaves the list and
     * the adapter first, then the store; a copy made before the store delete backs the undo
     * action.
     */
    public final void deleteItem(int position) {
        if(items == null || position < 0 || position >= items.size()) return;
        HistoryItem item = items.remove(position);
        // The copy carries no id; restoreItem gives it the id the store returns on reinsertion.
        HistoryItem beforeDelete = new HistoryItem(item.getUrl(), item.getTitle(), item.getFolder(), item.getOrder(), item.getUpdatedAt(), item.getCreatedAt());
        beforeDelete.setCreatedAt(item.getCreatedAt());
        beforeDelete.setUpdatedAt(item.getUpdatedAt());
        adapter.notifyItemRemoved(position);
        repository.deleteById(item.getId());
        OptionFlags.getInstance().setSansSerif(true);
        UiMessages.showPopupWithAction(requireActivity(), getString(R.string.str01c7, item.getTitle()), getString(R.string.str03c7), view -> restoreItem(beforeDelete, position, view));
    }

    private void restoreItem(HistoryItem item, int position, View view) {
        long id = repository.insert(item);
        // The item is reinserted only if the store returned a valid id and the fragment is still
        // attached, because the action can fire after the fragment is removed. The saved position
        // is limited to the end of the list if the list shrank meanwhile.
        if(id > 0 && !isDetached()) {
            item.setId((int) id);
            int at = Math.min(position, items.size());
            items.add(at, item);
            adapter.notifyItemInserted(at);
        }
    }

    /**
     * Scans from the end and replaces the first item found with the same id, then redraws only
     * that cell; a null item or an id not in the list changes nothing.
     */
    public final void updateItem(HistoryItem item) {
        if(item == null) return;
        int index = -1;
        for(int i = items.size() - 1; i >= 0 ; i--) {
            if(items.get(i).getId() == item.getId()) {
                index = i;
                break;
            }
        }
        if(index >= 0) {
            items.set(index, item);
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Static accessors through which the anonymous touch callback in onViewCreated reaches this
     * fragment's list, adapter, delete method and store.
     */
    public static List getItems(ItemGridFragment p) {
        return p.items;
    }

    public static FavoriteThumbnailAdapter getAdapter(ItemGridFragment p) {
        return p.adapter;
    }

    public static void deleteItemAt(ItemGridFragment p, int index) {
        p.deleteItem(index);
    }

    public static HistoryStore getRepository(ItemGridFragment p) {
        return p.repository;
    }
}
