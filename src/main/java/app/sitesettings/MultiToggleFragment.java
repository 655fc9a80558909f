/*
 * Settings screen with two checkable rows, both backed by ReaderSettings. The first row mirrors
 * the compact-mode flag. The second row mirrors the inverse of the recently-used flag, and its
 * fifth argument is the inverse of the first row's state. Each write is a read-modify-write of the
 * reader options, followed by setting the highlighted flag on OptionFlags.
 */
package app.sitesettings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.flags.OptionFlags;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.progress.TopBar;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.util2.MenuItemHelper;
import inject.AppComponent2;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiToggleFragment extends PlaceholderListFragment {
    public ReaderSettings settings;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The settings must be fetched before reloadItems, which reads them right away.
        settings = AppComponent2.getReaderSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ItemAdapter(Collections.emptyList());

        ItemBinder itemAdapter = new CheckableItemAdapter();
        itemAdapter.setClickListener((ItemClickListener<CheckableItem>) this::onToggleItemClicked);
        adapter.register(CheckableItem.class, itemAdapter);
        recyclerView.setAdapter(adapter);

        reloadItems();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str00ba));
    }

    private void onToggleItemClicked(View view, int position, CheckableItem item) {
        switch (item.getId()) {
            // The first row's label and the second row's extra argument both depend on this value,
            // so both rows are rebuilt rather than only the clicked one.
            case 1:
                setPrimary(!item.getChecked());
                reloadItems();
                break;
            case 2:
                // The item held by the adapter is changed in place and rebound, and then the new
                // state is saved.
                item.setChecked(!item.getChecked());
                adapter.notifyItemChanged(position);
                setSecondary(item.getChecked());
                break;
        }
    }

    public final String getStatusLabel(boolean enabled) {
        return enabled ? getString(R.string.str00bb) : getString(R.string.str007f);
    }

    public final boolean isPrimaryEnabled() {
        return settings.getReadingFlags().isCompactMode();
    }

    public final boolean isSecondaryEnabled() {
        // The second row shows as on when recentlyUsed is false, and setSecondary stores the
        // inverse. For example, checking it saves recentlyUsed = false.
        return !settings.getReadingFlags().isRecentlyUsed();
    }

    public final void setPrimary(boolean enabled) {
        ReaderOptions options = settings.getReadingFlags();
        options.setCompactMode(enabled);
        settings.setReadingFlags(options);
        OptionFlags.getInstance().setHighlighted(true);
    }

    public final void setSecondary(boolean enabled) {
        ReaderOptions options = settings.getReadingFlags();
        options.setRecentlyUsed(!enabled);
        settings.setReadingFlags(options);
        OptionFlags.getInstance().setHighlighted(true);
    }

    public final void reloadItems() {
        List<Object> items = new ArrayList<>();
        boolean primaryEnabled = isPrimaryEnabled();
        items.add(new CheckableItem(1, getString(R.string.str00ba), getStatusLabel(primaryEnabled), primaryEnabled));
        // Passing !primaryEnabled ties this row to the first row's state.
        items.add(new CheckableItem(2, getString(R.string.str007a), null, isSecondaryEnabled(), !primaryEnabled));

        // The adapter starts empty, so the first call inserts both rows; later calls only update
        // the rows that differ.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(
                new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }
}
