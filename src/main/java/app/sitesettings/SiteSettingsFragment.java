/*
 * Shows a list of sites with their own allow/block rule under a default, and lets the user change
 * the default or any site. The ViewModel publishes the default as a Boolean and the site lists as
 * HostRules. buildItems combines both into rows, and submitItems diffs them into the adapter.
 * Clicks and dialogs call the ViewModel, which saves the change and publishes again, so the list
 * is rebuilt. onCreate must run before onViewCreated, because the setup uses viewModel.
 */
package app.sitesettings;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.DialogBuilder;
import app.progress.TopBar;
import app.site.config.SiteConfs;
import app.sitesettings.rules.HostRules;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.util2.MenuItemHelper;
import inject.AppComponent2;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SiteSettingsFragment extends PlaceholderListFragment {
    public SiteSettingsViewModel viewModel;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty; the first rows arrive once loadSites publishes.
        adapter = new ItemAdapter(Collections.emptyList());
        ItemBinder siteAdapter = new ActionItemAdapter();
        siteAdapter.setClickListener((ItemClickListener<ListItem>) (view1, position, item) -> onSiteItemClicked(view1, position, item));
        adapter.register(ListItem.class, siteAdapter);
        ItemBinder addItemBinder = new TextItemBinder();
        addItemBinder.setClickListener((ItemClickListener<TextItem>) (v, position, item) -> onAddSiteClicked(v, position, item));
        adapter.register(app.ui.itemlist.TextItem.class, addItemBinder);
        adapter.register(app.ui.itemlist.TextItem2.class, new TextItemBinder2());
        ItemBinder checkableAdapter = new CheckableItemAdapter();
        checkableAdapter.setClickListener((ItemClickListener<CheckableItem>) (v, position, item) -> onToggleItemClicked(v, position, item));
        adapter.register(CheckableItem.class, checkableAdapter);

        recyclerView.setAdapter(adapter);

        // Observers follow the view lifecycle. loadSites runs again on each new view, so the lists
        // come fresh from the repository.
        observeViewModel();
        viewModel.loadSites();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(SiteSettingsViewModel.class);
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str025d));
    }

    private void onToggleItemClicked(View view, int position, CheckableItem item) {
        // Only the new default is saved here. The checkbox is redrawn when the allowed stream
        // triggers a rebuild, not by changing the item.
        viewModel.setDefaultAllowed(!item.getChecked());
    }

    private void onAddSiteClicked(View view, int position, TextItem item) {
        showAllowDialog();
    }

    private void onSiteItemClicked(View view, int position, ListItem item) {
        showSiteOptions(item.getKey());
    }

    public final void showAllowDialog() {
        // The new site always gets the rule opposite to the default. The value is captured once,
        // so the message and the saved rule match.
        final boolean allowed = viewModel.isDefaultAllowed();
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0046)
                .setMessage(allowed ? getString(R.string.str025f) : getString(R.string.str025e))
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (dialog, result) -> {
                    // The typed host is converted with toAsciiHost before it is stored.
                    String formatted = SiteConfs.toAsciiHost(result.edit[0]);
                    viewModel.setSiteAllowed(formatted, !allowed);
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public final void showSiteOptions(String siteDomain) {
        // Rows without a key open nothing.
        if (siteDomain == null || siteDomain.isEmpty()) {
            return;
        }

        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(siteDomain))
                .setSingleChoiceItems(
                        new String[]{getString(R.string.str0060), getString(R.string.str0262)},
                        viewModel.isAllowed(siteDomain) ? 0 : 1,
                        (dialog, view, which, id) -> viewModel.setSiteAllowed(siteDomain, which == 0))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, (v) -> viewModel.resetSite(siteDomain))
                .show();
    }

    public final void observeViewModel() {
        // Each stream rebuilds the full list and reads the other value straight from the
        // ViewModel.
        viewModel.getAllowedLiveData().observe(getViewLifecycleOwner(), allowed -> {
            submitItems(buildItems(allowed, viewModel.getSiteData()));
        });

        viewModel.getSitesLiveData().observe(getViewLifecycleOwner(), sites -> {
            submitItems(buildItems(viewModel.isDefaultAllowed(), sites));
        });
    }

    /**
     * Row order: the default toggle (id 1), the add row (id 2), then the primary hosts, then the
     * secondary hosts, each group with its own header. Site rows use the host's hashCode as their
     * id.
     */
    public final List<Object> buildItems(boolean allowed, HostRules sites) {
        List<Object> items = new ArrayList<>();
        items.add(new CheckableItem(1, getString(R.string.str025d), getString(allowed ? R.string.str0260 : R.string.str0261), allowed));
        items.add(new TextItem(2, getString(R.string.str0046), ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
        // Null before loadSites has run; only the two fixed rows are shown.
        if (sites == null) {
            return items;
        }

        // A group that is null or empty gets no header.
        if (sites.getPrimaryHosts() != null && !sites.getPrimaryHosts().isEmpty()) {
            items.add(new TextItem2(getString(R.string.str006f)));
            for (String domain : sites.getPrimaryHosts()) {
                items.add(new ListItem(domain.hashCode(), domain));
            }
        }

        if (sites.getSecondaryHosts() != null && !sites.getSecondaryHosts().isEmpty()) {
            // The second header's text follows the default passed in.
            items.add(new TextItem2(allowed ? getString(R.string.str0066) : getString(R.string.str0140)));
            for (String domain : sites.getSecondaryHosts()) {
                items.add(new ListItem(domain.hashCode(), domain));
            }
        }

        return items;
    }

    public final void submitItems(List<Object> items) {
        // The diff is taken against the old adapter list before setItems, and dispatched after it,
        // so rebinding reads the new rows.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }
}
