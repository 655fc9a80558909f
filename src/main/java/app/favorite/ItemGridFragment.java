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

import c.k.w;

import c.m.e.e_2;
import c.m.e.j_2;

import app.data.flags.ThemeChecker;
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

import g.b.a.b.r;

import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid page of the favorites pager. The items list is shared with the adapter, so every change to
 * it must be followed by the matching adapter notification.
 */
public class ItemGridFragment extends ReloadableFragment {
    public RelativeLayout rootLayout;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public FavoriteThumbnailAdapter adapter;
    public List<HistoryItem> items;
    public HistoryStore repository;
    public PageViewModel viewModel;

    @Override
    public void y1(Bundle savedInstanceState) {
        super.y1(savedInstanceState);
        repository = AppComponent2.getHistoryStore();
        items = new ArrayList<>();
        // The view model is taken from the parent fragment, so the grid shares one instance with
        // the pager and the edit page. Without a parent the field stays null, and later calls
        // through it would fail.
        if(M0() != null) {
            viewModel = new w(M0()).a(PageViewModel.class);
        }
    }

    @Override
    public View C1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
        rootLayout = new ViewAnchor<>(new RelativeLayout(i0()), frameParams).getView();

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
        int titleId = ViewUtils.loadContainerId();
        TextView titleView = new ViewAnchor<>(new TextView(i0()),
                titleParams)
                .setId(titleId)
                .setHeight(ResourceUtils.dimenPixels(i0(), R.dimen.dimen0006))
                .setCenter(9)
                .apply(this::styleTitleView).getView();

        RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(-2, -2);

        // Placed relative to the title, so the title must have its id set before this rule is
        // built.
        TextView actionView = new ViewAnchor<>(new TextView(i0()),
                actionParams)
                .setRules(144, titleView.getId())
                .setCenter(8)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .apply(this::styleActionView).getView();

        RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(-1, -2);
        // Laid out below the title, using the title's id.
        this.recyclerView = new ViewAnchor<>(new RecyclerView(i0()),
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
        view.setTextColor(ThemeDrawables.getTextColor(i0()));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getLargeSize(i0()));
        view.setTypeface(Typeface.DEFAULT_BOLD);
        ViewStyles.setEndEllipsis(view);
    }

    private void onEditClick(View view) {
        viewModel.setEditMode(true);
    }

    private void styleActionView(TextView view) {
        view.setOnClickListener(this::onEditClick);
        view.setText(R.string.str0109);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ThemeDrawables.getBorderColor(i0()));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(i0()));
        ViewStyles.setEndEllipsis(view);
    }

    private void setupRecycler(RecyclerView recyclerView) {
        // This styles the field, not the parameter. It works here only because the builder passes
        // the same RecyclerView that is assigned to the field.
        ViewStyles.styleEdgeEffect(this.recyclerView);
        ViewStyles.applyOverScrollMode(recyclerView);
    }

    @Override
    public void X1(View view, Bundle savedInstanceState) {
        super.X1(view, savedInstanceState);
        TextStyles.applyTypefaceRecursive(view);
        this.adapter = new FavoriteThumbnailAdapter(items, IconCache.getIconDirectory(i0()),
            AppComponent2.getComponent().getSettings(), i0().getResources());
        // The long-click listener adds the item to the edit page, and the plain click listener
        // deletes it, despite what the method names suggest.
        this.adapter.setOnItemLongClickListener(this::onItemClick);
        this.adapter.setOnItemClickListener(this::onItemDeleteClick);

        this.layoutManager = new GridLayoutManager(i0(), 4);
        // Uses the system configuration because no fragment configuration change has been
        // delivered yet at this point.
        updateLayout(ViewUtils.dpToPx(i0(), Resources.getSystem().getConfiguration().screenWidthDp));
        this.recyclerView.setLayoutManager(layoutManager);
        androidx.recyclerview.widget.RecyclerView.l_2 itemAnimator = new e_2();
        itemAnimator.x(100L);
        this.recyclerView.setItemAnimator(itemAnimator);
        this.recyclerView.setAdapter(adapter);

        // The drag directions are a flag mask, and swipe is disabled (0), so the swipe callback is
        // only reached if flags change.
        j_2.i_2 touchCallback = new j_2.i_2(51, 0) {
            public int fromPosition;
            public int toPosition;
            public boolean dragging;

            @Override
            public boolean y(RecyclerView recycler, RecyclerView.c0 holder, RecyclerView.c0 target) {
                int from = holder.k();
                int to = target.k();
                getAdapter(ItemGridFragment.this).p(from, to);
                return true;
            }

            @Override
            public void B(RecyclerView.c0 holder, int direction) {
                int position = holder.k();
                deleteItemAt(ItemGridFragment.this, position);
            }

            // Keeps the backing list in step with the adapter move. The item is removed first so
            // that toPos indexes the shortened list. Only the final target is remembered, for the
            // store update.
            @Override
            public void z(RecyclerView recyclerView, RecyclerView.c0 viewHolder, int fromPos, RecyclerView.c0 target, int toPos, int x, int y) {
                super.z(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                HistoryItem item = (HistoryItem) getItems(ItemGridFragment.this).remove(fromPos);
                getItems(ItemGridFragment.this).add(toPos, item);
                toPosition = toPos;
            }

            @Override
            public void A(RecyclerView.c0 holder, int actionState) {
                super.A(holder, actionState);
                // action state 0 is idle, 2 is dragging
                if (actionState != 0 && holder != null) {
                    dragging = actionState == 2;
                    toPosition = fromPosition = holder.k();
                }

                if (dragging && actionState == 0) {
                    dragging = false;
                    if (fromPosition != toPosition) {
                        ThemeChecker.getInstance().setChanged(true);
                        // The positions are read when the task runs, not when it is queued, so a
                        // new drag starting first could change them.
                        UiThreads.runInBackground(() -> getRepository(ItemGridFragment.this).moveEntry(fromPosition, toPosition));
                    }
                }
            }
        };
        new j_2(touchCallback).m(recyclerView);
        // Removal requests from the edit page replace the matching item in place rather than
        // deleting it.
        viewModel.favoriteRemoveRequestData.g(d1(), this::updateItem);
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int currentOrientation = i0().getResources().getConfiguration().orientation;
        int newOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if(viewModel != null && recyclerView != null && layoutManager != null) {
            viewModel.setPassCount(0);
            updateLayout(ViewUtils.dpToPx(i0(), newConfig.screenWidthDp));
        }
    }

    /**
     * Picks the largest column count, up to what fits in 540dp, whose items fit the screen width.
     * The leftover width is split as side padding. For example, with 72px items, 540dp at 2x =
     * 1080px gives maxFit 15. A 700px screen then gives 9 columns with 26px padding.
     */
    public final void updateLayout(int screenWidth) {
        if(recyclerView == null || layoutManager == null) return;
        int itemWidth = adapter.getThumbWidth() + ViewUtils.dpToPx(i0(), 18.0F);
        int maxFit = ViewUtils.dpToPx(i0(), 540.0F) / itemWidth;
        boolean panelEnabled = !AppComponent2.getComponent().getPreferences().isEnabled();

        int calculatedCount = maxFit / 2;
        for(int i = maxFit ; i >= 0 ; i--) {
            // When the panel flag is set, one extra column's width is reserved, so the chosen
            // count fits with a spare slot.
            int columns = i + (panelEnabled ? 1 : 0);
            if(screenWidth >= itemWidth * columns) {
                calculatedCount = i;
                break;
            }
        }
        //Max Value of Column Fit the Screen
        o.a.a.a("calc count: %d, pass count: %d", calculatedCount, viewModel.getPassCount());
        // The caller's passCount acts as a minimum. This can exceed what fits, and then padding
        // goes to zero.
        int finalCount = Math.max(calculatedCount, viewModel.getPassCount());

        int leftOver = screenWidth - (itemWidth * finalCount);
        int padding = leftOver / 2;
        if(padding > 0) {
            recyclerView.setPadding(padding, 0, padding, 0);
        }else {
            recyclerView.setPadding(0, 0, 0, 0);
        }
        layoutManager.h3(finalCount);
    }

    public final void loadData() {
        r.g(this::loadItems)
            .l(g.b.a.i.a.b())
            .j(g.b.a.a.d.b_2.b())
            .m(Observables.fromLiveData(d1()))
            .a(this::showItems, o.a.a::d);
    }

    /**
     * Runs on a background scheduler through loadData, so it must not touch views.
     */
    private List loadItems() {
        return repository.getAllSorted();
    }

    private void showItems(List list) {
        this.items.clear();
        this.items.addAll(list);
        this.adapter.l();
    }

    private void onItemClick(View view, int position) {
        viewModel.addFavorite(items.get(position));
    }

    private void onItemDeleteClick(View view, int position) {
        deleteItem(position);
    }

    /**
     * Out-of-range positions are ignored because the swipe and click callbacks can deliver stale
     * positions.
     */
    public final void deleteItem(int position) {
        if(items == null || position < 0 || position >= items.size()) return;
        HistoryItem item = items.remove(position);
        // A copy is kept before the row is deleted so that undo can insert it as a new row. Its id
        // is not carried over; the store assigns a fresh one.
        HistoryItem beforeDelete = new HistoryItem(item.getUrl(), item.getTitle(), item.getFolder(), item.getOrder(), item.getUpdatedAt(), item.getCreatedAt());
        beforeDelete.setCreatedAt(item.getCreatedAt());
        beforeDelete.setUpdatedAt(item.getUpdatedAt());
        adapter.u(position);
        repository.deleteById(item.getId());
        ThemeChecker.getInstance().setChanged(true);
        UiMessages.showPopupWithAction(l0(), a1(R.string.str01c7, item.getTitle()), Z0(R.string.str03c7), view -> restoreItem(beforeDelete, position, view));
    }

    private void restoreItem(HistoryItem item, int position, View view) {
        long id = repository.insert(item);
        // The item is reinserted only if the store returned a valid id and the fragment is still
        // attached, because the action can fire after the fragment is removed. The saved position
        // may go past the end if the list shrank meanwhile.
        if(id > 0 && !j1()) {
            item.setId((int) id);
            items.add(position, item);
            adapter.o(position);
        }
    }

    public final void updateItem(HistoryItem item) {
        if(item == null) return;
        int index = -1;
        // Matches by id, searching from the end, and updates only the first match found.
        for(int i = items.size() - 1; i >= 0 ; i--) {
            if(items.get(i).getId() == item.getId()) {
                index = i;
                break;
            }
        }
        if(index >= 0) {
            items.set(index, item);
            adapter.m(index);
        }
    }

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
