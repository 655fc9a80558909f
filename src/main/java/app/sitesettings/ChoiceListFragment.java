/*
 * Shows the sites that have a stored mode, grouped by that mode, under a header row for the global
 * mode and a row that opens an add dialog. The view model is fetched in onCreate, so it exists
 * when onViewCreated registers observers and then calls load. A change to either the global mode
 * or the choice set reaches one of two observers. That observer rebuilds the whole item list and
 * diffs it against what the adapter shows. Dialog clicks only write through the view model, and
 * the list changes when its LiveData fires.
 */
package app.sitesettings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import app.dialog.DialogBuilder;
import app.progress.TopBar;
import app.site.config.SiteConfs;
import app.sitesettings.rules.ChoiceSet;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.SimpleItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.theme.ThemeDrawables;
import app.util2.MenuItemHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import inject.AppComponent2;

import mark.viz.gp.R;

/**
 * Site list with a per-site mode and a header toggle for the global default mode.
 */
public class ChoiceListFragment extends PlaceholderListFragment {
    /**
     * Assigned in onCreate; the view and dialog code below rely on it being set before they run.
     */
    public ChoiceViewModel viewModel;
    /**
     * Holds the items currently shown; refreshItems reads them as the old side of each diff.
     */
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireContext() supplies the context used here and for every dialog this fragment opens.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty, so the first refresh inserts every row.
        adapter = new ItemAdapter(Collections.emptyList());

        CheckableItemAdapter headerAdapter = new CheckableItemAdapter();
        headerAdapter.setClickListener(this::onToggleItemChecked);
        // Registration maps an item class to the binder that draws it and, where one is set, to
        // the click handler that binder calls.
        adapter.register(CheckableItem.class, headerAdapter);

        ActionItemAdapter siteAdapter = new ActionItemAdapter();
        siteAdapter.setClickListener(this::onSiteItemClicked);
        adapter.register(ListItem.class, siteAdapter);

        TextItemBinder buttonAdapter = new TextItemBinder();
        buttonAdapter.setClickListener(this::onButtonItemClicked);
        adapter.register(TextItem.class, buttonAdapter);

        adapter.register(TextItem2.class, new TextItemBinder2());

        recyclerView.setAdapter(adapter);

        // Observers are attached before load so that the values load publishes reach them.
        observeData();

        viewModel.load();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str0208));
    }

    private void onToggleItemChecked(View view, int position, CheckableItem item) {
        // Turns the header state into a mode: an unchecked row gives 3 and a checked row gives 2.
        int newMode = !item.getChecked() ? 3 : 2;
        viewModel.setGlobalMode(newMode);
    }

    private void onButtonItemClicked(View view, int position, TextItem item) {
        showAddDialog();
    }

    public final void onSiteItemClicked(View view, int position, ListItem item) {
        showSiteDialog(item.getKey());
    }

    public final void showAddDialog() {
        // The message and the extra checkbox both depend on the global mode as read at this
        // moment.
        DialogBuilder builder = DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0046))
                .setMessage(getString(viewModel.getMode() != 2 ? R.string.str020a : R.string.str0209))
                .addEditText("", "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::onChoiceConfirmed)
                .setNeutralButton(android.R.string.cancel, null);

        int mode = viewModel.getMode();
        // The checkbox is added, unchecked, only when the global mode is 2.
        if (mode == 2) {
            builder.setCheckbox(R.string.str006f, false);
        }

        builder.show();
    }

    public final void showSiteDialog(String site) {
        // Rows with a null or empty key open no dialog.
        if (site == null || site.isEmpty()) {
            return;
        }

        String[] items = new String[] {
                getString(R.string.str0060),
                getString(R.string.str0079),
                getString(R.string.str006f)
        };

        // The preselected option comes from the site's effective mode through toDialogIndex, so
        // mode 3 preselects index 2. Choosing an option stores it at once, and OK only closes the
        // dialog.
        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(site))
                .setSingleChoiceItems(
                        items,
                        toDialogIndex(viewModel.getModeForSite(site)),
                        (parent, item, position, id) -> onChoiceSelected(site, parent, item, position, id)
                )
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, view -> onResetClicked(site, view))
                .show();
    }

    private void onChoiceSelected(String site, AdapterView<?> parent, View item, int option, long id) {
        viewModel.setChoice(site, toChoiceMode(option));
    }

    private void onChoiceConfirmed(View view, DialogBuilder.DialogResult result) {
        // The typed text goes through toAsciiHost before it is used as a key.
        String site = SiteConfs.toAsciiHost(result.edit[0]);
        // Traced: with the box checked the site gets 3. Otherwise it gets 1 when the global mode
        // is 2, and 2 when the global mode is 3.
        int mode = result.checked ? 3 : viewModel.getMode() == 2 ? 1 : 2;
        viewModel.setChoice(site, mode);
    }

    private void onResetClicked(String site, View view) {
        viewModel.resetSite(site);
    }

    public final void observeData() {
        // Each observer supplies one value and reads the other from the view model, so either
        // update rebuilds the full list.
        viewModel.getModeData().observe(getViewLifecycleOwner(), this::onModeChanged);
        viewModel.getListData().observe(getViewLifecycleOwner(), this::onChoicesChanged);
    }

    private void onModeChanged(Integer value) {
        refreshItems(buildItems(value, viewModel.getChoices()));
    }

    private void onChoicesChanged(ChoiceSet value) {
        refreshItems(buildItems(viewModel.getMode(), value));
    }

    public final void refreshItems(List<Object> newItems) {
        // The diff is taken against the old items before they are replaced. Updates are dispatched
        // after setItems so the adapter already holds the new list when it is notified.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), newItems));
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }

    /**
     * Fixed ids 1 and 2 keep the header and add rows matched across diffs, and site rows use the
     * host's hashCode as id. A null choice set yields only those two rows. Mode-2 sites come first
     * under their own heading, then mode-3 sites, which carry an extra label, and mode-1 sites
     * share that second heading.
     */
    public final List<Object> buildItems(int mode, ChoiceSet choices) {
        List<Object> items = new ArrayList<>();
        String summary = getString(mode == 3 ? R.string.str020b : R.string.str0102);
        items.add(new SimpleItem(1, getString(R.string.str0208), summary, mode == 3));
        items.add(new TextItem(2, getString(R.string.str0046), ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
        if (choices == null) {
            return items;
        }

        List<String> onlyList = choices.getSitesByMode(2);
        if (!onlyList.isEmpty()) {
            items.add(new TextItem2(getString(R.string.str007f)));
            for (String site : onlyList) {
                items.add(new ListItem(site.hashCode(), site));
            }
        }

        List<String> neverList = choices.getSitesByMode(3);
        List<String> defaultList = choices.getSitesByMode(1);
        if (!neverList.isEmpty() || !defaultList.isEmpty()) {
            // This heading reads the global mode from the view model, not from the mode argument.
            items.add(new TextItem2(getString(viewModel.getMode() != 2 ? R.string.str0066 : R.string.str0140)));
            for (String site : neverList) {
                items.add(new ListItem(site.hashCode(), site, getString(R.string.str006f)));
            }
            for (String site : defaultList) {
                items.add(new ListItem(site.hashCode(), site));
            }
        }

        return items;
    }

    // Maps a dialog option index to a site mode.
    public final int toChoiceMode(int value) {
        // Traced: index 2 gives 3, index 1 gives 2, and index 0 or any other value gives 1. For
        // modes 1 to 3 this undoes toDialogIndex.
        if (value == 2) {
            return 3;
        }
        if (value == 1) {
            return 2;
        }
        return 1;
    }

    // Maps a site mode to a dialog option index.
    public final int toDialogIndex(int mode) {
        // Mode 2 gives 1 and mode 3 gives 2. Mode 1, 0 or any other value gives index 0.
        if (mode == 2) {
            return 1;
        }
        if (mode == 3) {
            return 2;
        }
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment and built by the app-wide factory, so it survives configuration
        // changes and is ready before onViewCreated.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(ChoiceViewModel.class);
    }
}
