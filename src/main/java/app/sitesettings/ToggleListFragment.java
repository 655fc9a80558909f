/*
 * Shows the sites that carry a per-site on/off rule in two sections, under a checkable header for
 * the global toggle and a row that opens an add dialog. The view model is obtained in onCreate.
 * onViewCreated registers binders and observers and only then calls load. The global flag and the
 * rule set are each published through LiveData, and either update rebuilds the full item list and
 * diffs it into the adapter. Dialogs change state only through the view model.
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
import app.sitesettings.rules.HostRules;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ListItem;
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
 * Site list with a per-site on/off rule and a header toggle for the global default.
 */
public class ToggleListFragment extends PlaceholderListFragment {
    /**
     * Assigned in onCreate; the view and dialog code below rely on it being set before they run.
     */
    public ToggleViewModel viewModel;
    /**
     * Holds the items currently shown; refreshItems reads them as the old side of each diff.
     */
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ItemAdapter(Collections.emptyList());

        ActionItemAdapter siteAdapter = new ActionItemAdapter();
        siteAdapter.setClickListener(this::onSiteItemClicked);
        adapter.register(ListItem.class, siteAdapter);

        TextItemBinder buttonAdapter = new TextItemBinder();
        buttonAdapter.setClickListener(this::onButtonItemClicked);
        adapter.register(TextItem.class, buttonAdapter);

        adapter.register(TextItem2.class, new TextItemBinder2());

        CheckableItemAdapter headerAdapter = new CheckableItemAdapter();
        headerAdapter.setClickListener(this::onToggleItemChecked);
        adapter.register(CheckableItem.class, headerAdapter);

        recyclerView.setAdapter(adapter);

        // Observers are attached before load so that the values load publishes reach them.
        observeData();

        viewModel.load();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str007b));
    }

    private void onToggleItemChecked(View view, int position, CheckableItem item) {
        // Passes the inverse of the row's current checked state, so a click flips the global
        // toggle.
        viewModel.setEnabled(!item.getChecked());
    }

    private void onButtonItemClicked(View view, int position, TextItem item) {
        showAddDialog();
    }

    private void onSiteItemClicked(View view, int position, ListItem item) {
        showSiteDialog(item.getKey());
    }

    public final void showAddDialog() {
        // Read once when the dialog opens. The confirm lambda captures this value, so a later
        // change of the global toggle does not alter what OK stores.
        boolean enabled = viewModel.isEnabled();
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0046)
                .setMessage(getString(enabled ? R.string.str003d : R.string.str003e))
                .addEditText("", "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, (view, result) -> onToggleConfirmed(enabled, view, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public final void showSiteDialog(String site) {
        // Rows with a null or empty key open no dialog.
        if (site == null || site.isEmpty()) {
            return;
        }

        String[] items = new String[] {
                getString(R.string.str022f),
                getString(R.string.str022b)
        };

        // Option 0 is preselected for an enabled site and option 1 otherwise. Picking option 0
        // stores true and option 1 stores false at once, while OK only closes the dialog.
        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(site))
                .setSingleChoiceItems(
                        items,
                        viewModel.isSiteEnabled(site) ? 0 : 1,
                        (parent, item, position, id) -> onOptionSelected(site, parent, item, position, id)
                )
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, view -> onResetClicked(site, view))
                .show();
    }

    private void onOptionSelected(String site, AdapterView<?> parent, View item, int position, long id) {
        viewModel.setToggle(site, position == 0);
    }

    private void onToggleConfirmed(boolean enabled, View view, DialogBuilder.DialogResult result) {
        String site = SiteConfs.toAsciiHost(result.edit[0]);
        // A new site gets the opposite of the global toggle: with the toggle on, the site is
        // stored as off.
        viewModel.setToggle(site, !enabled);
    }

    private void onResetClicked(String site, View view) {
        viewModel.resetSite(site);
    }

    public final void observeData() {
        // Each observer supplies one value and reads the other from the view model, so either
        // update rebuilds the full list.
        viewModel.getEnabledData().observe(getViewLifecycleOwner(), this::onEnabledChanged);
        viewModel.getListData().observe(getViewLifecycleOwner(), this::onSiteListChanged);
    }

    private void onEnabledChanged(Boolean value) {
        refreshItems(buildItems(value, viewModel.getToggles()));
    }

    private void onSiteListChanged(HostRules value) {
        refreshItems(buildItems(viewModel.isEnabled(), value));
    }

    public final void refreshItems(List<Object> newItems) {
        // The diff is taken against the old items before they are replaced. Updates are dispatched
        // after setItems so the adapter holds the new list when it is notified.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), newItems));
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }

    /**
     * Header id 1 and add row id 2 are fixed, and site rows use the host's hashCode as id. A null
     * rule set yields only these two rows. Each section is added only when its list is non-null
     * and non-empty.
     */
    public final List<Object> buildItems(boolean enabled, HostRules rules) {
        List<Object> items = new ArrayList<>();
        items.add(new CheckableItem(1, getString(R.string.str007b), enabled));
        items.add(new TextItem(2, getString(R.string.str0046), ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
        if (rules == null) {
            return items;
        }

        if (rules.getPrimaryHosts() != null && !rules.getPrimaryHosts().isEmpty()) {
            items.add(new TextItem2(getString(R.string.str022b)));
            for (String site : rules.getPrimaryHosts()) {
                items.add(new ListItem(site.hashCode(), site));
            }
        }

        if (rules.getSecondaryHosts() != null && !rules.getSecondaryHosts().isEmpty()) {
            // The second heading follows the enabled argument rather than rereading the view
            // model.
            items.add(new TextItem2(getString(enabled ? R.string.str022f : R.string.str0140)));
            for (String site : rules.getSecondaryHosts()) {
                items.add(new ListItem(site.hashCode(), site));
            }
        }

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment and built by the app-wide factory, so it survives configuration
        // changes and is ready before onViewCreated.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(ToggleViewModel.class);
    }
}
