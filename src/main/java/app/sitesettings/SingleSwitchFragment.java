/*
 * Shows a one-row list whose switch reflects and writes the tap-scroll option in the reader
 * settings. The row is built once in onViewCreated from the stored value. Each tap flips the item
 * in place, redraws that row and saves the new value, without a ViewModel or LiveData.
 */
package app.sitesettings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DefaultItemAnimator;

import app.ui.itemlist.ItemAdapter;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.progress.TopBar;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.util2.MenuItemHelper;
import inject.AppComponent2;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;

public class SingleSwitchFragment extends PlaceholderListFragment {
    public ReaderSettings settingsStore;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Must come before isEnabled below, which reads through this field.
        this.settingsStore = AppComponent2.getReaderSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        List<Object> items = new ArrayList<>();
        boolean enabled = isEnabled();
        items.add(new CheckableItem(1, getString(R.string.a0l), getSummary(enabled), enabled));

        // The adapter is built with the ready list, so the switch shows the stored state as soon
        // as it appears.
        this.adapter = new ItemAdapter(items);
        ItemBinder checkBinder = new CheckableItemAdapter();
        checkBinder.setClickListener((v, pos, item) -> onItemToggled(v, pos, (CheckableItem) item));
        adapter.register(CheckableItem.class, checkBinder);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.a0l));
    }

    // region Event handling

    private void onItemToggled(View v, int pos, CheckableItem item) {
        // The item's own state is flipped first, and both the summary and the saved value follow
        // the new state. For example, unchecked becomes checked, shows the on summary and saves
        // true.
        item.setChecked(!item.getChecked());
        item.setText(getSummary(item.getChecked()));
        // Only this row changed, so notifying that single position is enough.
        adapter.notifyItemChanged(pos);

        saveEnabled(item.getChecked());
    }

    // endregion

    // region Helper methods

    public final String getSummary(boolean enabled) {
        return getString(enabled ? R.string.a0m : R.string.str0102);
    }

    public final boolean isEnabled() {
        ReaderOptions options = settingsStore.getReadingFlags();
        return options.isTapScrollEnabled();
    }

    public final void saveEnabled(boolean enabled) {
        // The whole options object is read, one field is changed and the object is written back,
        // so the other options keep their stored values.
        ReaderOptions options = settingsStore.getReadingFlags();
        options.setTapScrollEnabled(enabled);
        settingsStore.setReadingFlags(options);
    }

}
