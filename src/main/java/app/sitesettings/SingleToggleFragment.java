/*
 * Settings screen with one checkable row for an option stored inverted in ReaderSettings. The row
 * is on when animatedTransition is false. Clicking it flips the item in place, updates its label
 * and saves the inverse flag. The list is built once, with no diffing, because only that one row
 * ever changes.
 */
package app.sitesettings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.progress.TopBar;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.util2.MenuItemHelper;
import inject.AppComponent2;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.List;

public class SingleToggleFragment extends PlaceholderListFragment {
    public ReaderSettings settings;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The settings must be fetched before isPromptEnabled reads them.
        settings = AppComponent2.getReaderSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        List<Object> items = new ArrayList<>();
        boolean enabled = isPromptEnabled();
        items.add(new CheckableItem(1, getString(R.string.str0278), getStateLabel(enabled), enabled));

        adapter = new ItemAdapter(items);
        ItemBinder itemAdapter = new CheckableItemAdapter();
        itemAdapter.setClickListener((ItemClickListener<CheckableItem>) this::onToggleClicked);
        adapter.register(CheckableItem.class, itemAdapter);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str0278));
    }

    private void onToggleClicked(View view, int position, CheckableItem item) {
        // The row's own state is flipped and rebound before saving, so the screen does not wait on
        // storage.
        boolean enabled = !item.getChecked();
        item.setChecked(enabled);
        item.setText(getStateLabel(enabled));
        adapter.notifyItemChanged(position);
        saveState(enabled);
    }

    public final String getStateLabel(boolean enabled) {
        return enabled ? getString(R.string.str0066) : getString(R.string.str0279);
    }

    public final boolean isPromptEnabled() {
        return !settings.getReadingFlags().isAnimatedTransition();
    }

    public final void saveState(boolean enabled) {
        ReaderOptions options = settings.getReadingFlags();
        // Stored inverted: enabling the row saves animatedTransition = false.
        options.setAnimatedTransition(!enabled);
        settings.setReadingFlags(options);
    }
}
