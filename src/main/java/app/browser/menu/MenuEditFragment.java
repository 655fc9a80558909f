/*
 * Lets the user arrange browser menu entries in a five-column grid split into two sections by
 * title rows: entries above the second title are shown, and those below are not. rebuildItems
 * fills the shared items list from the settings' margin and padding id arrays. Drags and taps then
 * reorder that same list, and saveMenus writes it back, filing each entry by its added flag. The
 * drag and tap handlers find the section boundary by calling findHeaderIndex again after each
 * change. The list is saved whenever the fragment is hidden or paused.
 */
package app.browser.menu;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.items.MenuInfo;
import inject.AppComponent2;
import app.flags.ReaderSettings;
import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import app.ui.itemlist.ItemBinder;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.ui.itemlist.ItemAdapter;
import app.dialog.DialogBuilder;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.util.ArrayUtils;
import app.ui.util.ViewUtils;
import app.progress.TopBar;

import mark.viz.gp.R;

public class MenuEditFragment extends PlaceholderListFragment {

    public ReaderSettings settings;
    /**
     * Backs the adapter directly; holds TitleItem rows and BrowserMenuWrapper entries, and
     * rebuildItems always puts the first title at index 0.
     */
    public List<Object> items;
    public ItemAdapter adapter;
    /**
     * True while ItemTouchHelper has a drag in progress; toggleItem ignores taps meanwhile so a
     * tap cannot move rows under an active drag.
     */
    public boolean dragging;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            // Saving on hide as well as in onPause covers transactions that only hide this
            // fragment without pausing it.
            saveMenus();
        }

    }

    @Override
    public void onPause() {
        saveMenus();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = AppComponent2.getReaderSettings();

        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 5);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Menu entries take one of the five columns, so five fit per row; titles and any
                // other row type take the full width.
                return items.get(position) instanceof BrowserMenuWrapper ? 1 : 5;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        items = new ArrayList<>();
        adapter = new ItemAdapter(items);
        ItemBinder<BrowserMenuWrapper> buttonItemBinder = new MenuItemBinder();
        buttonItemBinder.setClickListener(this::toggleItem);

        adapter.register(BrowserMenuWrapper.class, buttonItemBinder);
        adapter.register(TextItem2.class, new TextItemBinder2());
        adapter.register(TitleItem.class, new TitleBinder());

        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int sourcePosition = source.getAdapterPosition();
                int targetPosition = target.getAdapterPosition();

                // Only menu entries can be dragged, and never to index 0, which keeps the first
                // title on top.
                if (sourcePosition != targetPosition && targetPosition != 0 && items.get(sourcePosition) instanceof BrowserMenuWrapper) {
                    BrowserMenuWrapper sourceItem = (BrowserMenuWrapper) items.get(sourcePosition);

                    // Id 10 may not be dropped on or below the second title, so it stays in the
                    // shown section.
                    if (sourceItem.getId() == 10 && targetPosition >= findHeaderIndex()) {
                        return false;
                    }

                    // Only the adapter is told here; the backing list is reordered in onMoved,
                    // which ItemTouchHelper calls after this returns true.
                    adapter.notifyItemMoved(sourcePosition, targetPosition);
                    return true;
                }

                return false;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder from, int fromPos, RecyclerView.ViewHolder to, int toPos, int x, int y) {
                super.onMoved(recyclerView, from, fromPos, to, toPos, x, y);

                if (fromPos == toPos) {
                    return;
                }

                // The header index is read after the move, so the flag reflects the new layout.
                // Example: in [title, A, B, title, C], dragging C from 4 to 2 gives [title, A, C,
                // B, title]; the header is now at 4, and 2 < 4, so C becomes added.
                BrowserMenuWrapper removed = (BrowserMenuWrapper) items.remove(fromPos);
                items.add(toPos, removed);
                removed.setAdded(toPos < findHeaderIndex() ? true : false);

            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                dragging = actionState != ItemTouchHelper.ACTION_STATE_IDLE;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The list is filled only after the adapter and touch helper exist, since rebuildItems
        // notifies the adapter.
        rebuildItems();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str00cf));

        TopBar.TopBarItem actionReset = new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0, null, getString(R.string.str002d));
        topBar.addMenuItem(actionReset, this::showResetDialog);
    }

    /**
     * Builds a grid entry from the factory's icon and title for id; show becomes its added flag,
     * which decides the section it is saved into.
     */
    public final BrowserMenuWrapper createItem(int id, boolean show) {
        MenuInfo info = BrowserMenuFactory.buildMenuItem(requireContext(), id);
        return new BrowserMenuWrapper(id, info.getIcon(), info.getTitle(), show);
    }

    /**
     * Scans from index 1 to skip the first title at index 0, returning the second title's
     * position, which ends the shown section, or -1 if there is none.
     */
    public final int findHeaderIndex() {
        int size = items.size();

        for (int i = 1; i < size; i++) {
            if (items.get(i) instanceof TitleItem) {
                return i;
            }

        }

        return -1;
    }

    public final void rebuildItems() {
        items.clear();
        items.add(new TitleItem(getString(R.string.str019a)));

        Set<Integer> menuItems = BrowserMenuFactory.getItemIds();

        // Each known id is taken out of the set on first use, so ids repeated within or across
        // both arrays are placed only once, and ids absent from the set are dropped.
        for (int id : settings.getMargins()) {

            if (menuItems.contains(id)) {
                menuItems.remove(id);
                items.add(createItem(id, true));
            }

        }

        items.add(new TitleItem(getString(R.string.str0199)));

        for (int id : settings.getPadding()) {

            if (menuItems.contains(id)) {
                menuItems.remove(id);
                items.add(createItem(id, false));
            }

        }

        // add unlisted menu ids
        int size = menuItems.size();

        // Ids in the set but in neither stored array are appended to the hidden section in
        // ascending order.
        if (size > 0) {
            Integer[] remainingIds = menuItems.toArray(new Integer[size]);
            Arrays.sort(remainingIds);

            for (int remainingId : remainingIds) {
                items.add(createItem(remainingId, false));
            }

        }

        adapter.notifyDataSetChanged();
    }

    public final void saveMenus() {
        Timber.d("save menus");

        // margin collects shown ids and sizes hidden ids, each in current list order; they become
        // the margin and padding arrays.
        List<Integer> margin = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();

        for (Object object : items) {

            if (object instanceof BrowserMenuWrapper) {
                BrowserMenuWrapper item = (BrowserMenuWrapper) object;

                // Entries are filed by their added flag, not by position; TitleItems are skipped,
                // and id 10 always goes to the margins list.
                if (item.getId() == 10 || item.isAdded()) {
                    margin.add(item.getId());
                } else {
                    sizes.add(item.getId());
                }

            }

        }

        settings.setMargins(ArrayUtils.toIntArray(margin));
        settings.setPadding(ArrayUtils.toIntArray(sizes));
    }

    private void showResetDialog(View anchorView) {
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str029e)
                .setMessage(R.string.str00fb)
                .setPositiveButton(R.string.str002d, this::resetMenus)
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    private void resetMenus(View v, DialogBuilder.DialogResult result) {
        // Both stored arrays are cleared and the list is rebuilt from whatever the settings then
        // return.
        settings.setMargins(null);
        settings.setPadding(null);
        rebuildItems();
    }

    private void toggleItem(View view, int position, BrowserMenuWrapper item) {

        // Taps are dropped during a drag, for a holder with no position, or while item animations
        // run, since the position could then disagree with the list.
        if (dragging || position < 0 || ViewUtils.hasActiveItemAnimations(recyclerView)) {
            return;
        }

        // Id 10 is pinned in the shown section and cannot be toggled.
        if (item.getId() == 10) {
            return;
        }

        // Remove from current location
        BrowserMenuWrapper current = (BrowserMenuWrapper) items.remove(position);

        // show in margins
        int index = findHeaderIndex();

        // The header index is read after removal. Removing a shown entry moves the header up one,
        // so index+1 puts it first in the hidden section; a hidden entry goes in at the header
        // index, landing last in the shown section. Example: in [title, A, B, title, C], tapping C
        // gives [title, A, B, C, title]; tapping A instead gives [title, B, title, A, C].
        if (current.isAdded()) {
            // show in sizes
            index++;
        }

        // update the menu show
        current.setAdded(!current.isAdded());

        // move to new index
        items.add(index, current);
        // One move notification matches the single remove and insert, so the adapter animates the
        // jump.
        adapter.notifyItemMoved(position, index);

    }

}
