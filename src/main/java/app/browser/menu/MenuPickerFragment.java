/*
 * Shows a fixed list of checkable menu entries and keeps the chosen ids in the settings' color
 * palette array. loadItems builds every entry checked, then unchecks those whose ids are stored.
 * Each tap flips the id's membership in selectedIds, refreshes that row and writes the whole array
 * back. The reset dialog clears the stored array and reloads the list.
 */
package app.browser.menu;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import inject.AppComponent2;
import app.flags.ReaderSettings;
import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;

import java.util.ArrayList;
import java.util.List;

import app.ui.itemlist.ItemAdapter;
import app.dialog.DialogBuilder;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.util.ArrayUtils;
import app.ui.util.ViewUtils;
import app.progress.TopBar;

import mark.viz.gp.R;

public class MenuPickerFragment extends PlaceholderListFragment {

    public ReaderSettings settings;
    public List<CheckableItem> items;
    /**
     * Ids currently stored in the settings; an entry shows checked exactly when its id is absent
     * from this list.
     */
    public List<Integer> selectedIds;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedIds = new ArrayList<>();
        settings = AppComponent2.getReaderSettings();

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);

        items = new ArrayList<>();
        adapter = new ItemAdapter(items);
        ItemBinder<CheckableItem> binder = new CheckableItemAdapter();
        binder.setClickListener(this::onItemToggled);

        adapter.register(CheckableItem.class, binder);
        recyclerView.setAdapter(adapter);
        loadItems();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItemFromResource(topBar, R.string.str00ce);

        TopBar.TopBarItem resetAction = new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0, null, getString(R.string.str002d));
        topBar.addMenuItem(resetAction, this::showResetDialog);
    }

    public final void loadItems() {
        // Every entry starts checked; the order added here is the display order, not id order.
        items.clear();
        items.add(new CheckableItem(0, getString(R.string.str0025), true));
        items.add(new CheckableItem(1, getString(R.string.str0026), true));
        items.add(new CheckableItem(2, getString(R.string.str0039), true));
        items.add(new CheckableItem(6, getString(R.string.str002f), true));
        items.add(new CheckableItem(33, getString(R.string.str02df), true));
        items.add(new CheckableItem(7, getString(R.string.str02c2), true));
        items.add(new CheckableItem(8, getString(R.string.str0029), true));
        items.add(new CheckableItem(22, getString(R.string.str0027), true));
        items.add(new CheckableItem(23, getString(R.string.str0020), true));
        items.add(new CheckableItem(29, getString(R.string.str0010), true));
        items.add(new CheckableItem(34, getString(R.string.str02b4), true));
        items.add(new CheckableItem(3, getString(R.string.str000e), true));
        items.add(new CheckableItem(31, getString(R.string.str0032), true));

        // determine selected items
        int[] menuIds = settings.getColorPalette();
        // Rebuilt from the stored array on each load, so no ids carry over after a reset.
        selectedIds.clear();

        for (CheckableItem item : items) {

            // Stored ids matching no entry never reach selectedIds, so the next tap's write drops
            // them.
            if (ArrayUtils.contains(menuIds, item.getId())) {
                selectedIds.add(item.getId());
                item.setChecked(false);
            }

        }

        adapter.notifyDataSetChanged();
    }

    private void onItemToggled(View view, final int pos, CheckableItem item) {

        // Check if enable or disabled
        int id = item.getId();

        if (selectedIds.contains(id)) {
            // Integer.valueOf makes this remove by value; an int argument would call remove(int
            // index) instead.
            selectedIds.remove(Integer.valueOf(id));
        } else {
            selectedIds.add(id);
        }

        // Checked is the inverse of membership: tapping a checked entry adds its id and unchecks
        // it.
        item.setChecked(!selectedIds.contains(id));
        adapter.notifyItemChanged(pos);

        // The array keeps toggle order, not list order; for example, toggling 7 and then 2 stores
        // [7, 2].
        int[] menuIds = new int[selectedIds.size()];

        for (int i = 0; i < selectedIds.size(); i++) {
            menuIds[i] = selectedIds.get(i);
        }

        // loadItems reads this list back with getColorPalette.
        settings.setColorPalette(menuIds);
    }

    private void showResetDialog(View v) {
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str029e)
                .setMessage(R.string.str00fb)
                .setPositiveButton(R.string.str002d, this::onResetConfirmed)
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * selectedIds and the check marks are rebuilt from whatever the settings return once the array
     * is cleared.
     */
    private void onResetConfirmed(View v, DialogBuilder.DialogResult result) {
        settings.setColorPalette(null);
        loadItems();
    }

}
