/*
 * Manages a per-host allow or block list for the global flag that SiteSettingsViewModel2 reads as
 * isLetterSpaced. A checkbox row flips the global value, an action row asks for a host and records
 * the opposite of the global value for it, and each listed host opens a dialog to allow, block or
 * clear it. The view model's two LiveData streams, the global value and the host rules, each
 * rebuild the whole list using the other's current value, so either change refreshes every row.
 */
package app.sitesettings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import app.site.config.SiteConfs;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.sitesettings.rules.HostRules;
import app.ui.itemlist.ItemAdapter;
import app.dialog.DialogBuilder;
import app.dialog.DialogBuilder.DialogResult;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.progress.TopBar;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SiteSettingsFragment2 extends PlaceholderListFragment {

    public SiteSettingsViewModel2 viewModel;
    public ItemAdapter adapter;

    /**
     * allowed is the global value captured when the dialog opened, so the entered host gets the
     * opposite choice: blocked when sites are allowed globally, allowed otherwise.
     */
    private void applyChoice(boolean allowed, View anchorView, DialogResult result) {
        final String text = result.edit[0];
        final String host = SiteConfs.toAsciiHost(text);
        viewModel.setSiteAllowed(host, !allowed);
    }

    /**
     * Applies the choice as soon as a radio item is tapped: position 0 allows the host and
     * position 1 blocks it, matching the entries array in showSiteDialog.
     */
    private void onDialogItemSelected(String host, AdapterView parent, View view, int position, long id) {
        viewModel.setSiteAllowed(host, position == 0);
    }

    private void onClearClick(String host, View view) {
        viewModel.clearSite(host);
    }

    /**
     * Rules may still be null before loadSites has run, which leaves only the two fixed rows.
     */
    private void onAllowedChanged(Boolean allowed) {
        submitItems(buildItems(allowed, viewModel.getRules()));
    }

    private void onRulesChanged(HostRules rules) {
        submitItems(buildItems(viewModel.isAllowedGlobally(), rules));
    }

    private void onSiteItemClick(View view, int position, ListItem item) {
        showSiteDialog(item.getKey());
    }

    private void onActionClick(View view, int position, TextItem item) {
        showResetDialog();
    }

    /**
     * The row is not changed here; the view model saves the flipped value and its allowed stream
     * rebuilds the list with the new checkbox state.
     */
    private void onToggleItemClick(View view, int position, CheckableItem item) {
        final boolean newChecked = !item.getChecked();
        viewModel.setGlobalAllowed(newChecked);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ItemAdapter(Collections.emptyList());

        ActionItemAdapter actionAdapter = new ActionItemAdapter();
        actionAdapter.setClickListener((itemView, position, item) -> onSiteItemClick(itemView, position, item));
        adapter.register(ListItem.class, actionAdapter);

        TextItemBinder textItemAdapter = new TextItemBinder();
        textItemAdapter.setClickListener((itemView, position, item) -> onActionClick(itemView, position, item));
        adapter.register(TextItem.class, textItemAdapter);

        TextItemBinder2 textItemAdapter2 = new TextItemBinder2();
        adapter.register(TextItem2.class, textItemAdapter2);

        CheckableItemAdapter checkableItemAdapter = new CheckableItemAdapter();
        checkableItemAdapter.setClickListener((itemView, position, item) -> onToggleItemClick(itemView, position, item));
        adapter.register(CheckableItem.class, checkableItemAdapter);

        recyclerView.setAdapter(adapter);

        observeData();
        viewModel.loadSites();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str0028));
    }

    /**
     * Captures the global value once, so the message and the choice applied on OK agree even if
     * the global value changes while the dialog is open.
     */
    public final void showResetDialog() {
        final boolean allowed = viewModel.isAllowedGlobally();

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0046)
                .setMessage(getString(allowed ? R.string.str00f4 : R.string.str00f5))
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (view, result) -> applyChoice(allowed, view, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Always starts with the global checkbox (id 1) and the add-host row (id 2). Host sections
     * follow only when rules exist, and a null or empty host list adds no header; host rows use
     * hashCode as id and carry the host as the key showSiteDialog receives.
     */
    public final List<Object> buildItems(boolean allowed, HostRules rules) {
        final List<Object> items = new ArrayList<>();

        final String allowedText = getString(R.string.str0028);
        items.add(new CheckableItem(1, allowedText, allowed));

        final String resetHostTitle = getString(R.string.str0046);
        final Drawable resetHostIcon = ThemeDrawables.getIcon(requireContext(),
                R.drawable.draw001e, R.string.str0328);
        items.add(new TextItem(2, resetHostTitle, resetHostIcon));

        if (rules == null) {
            return items;
        }

        if (rules.getPrimaryHosts() != null && !rules.getPrimaryHosts().isEmpty()) {
            // Uses the same string as the second, blocking choice in showSiteDialog.
            final String blockTitle = getString(R.string.str022b);

            items.add(new TextItem2(blockTitle));

            for (String host: rules.getPrimaryHosts()) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }

        if (rules.getSecondaryHosts() != null && !rules.getSecondaryHosts().isEmpty()) {
            // Reuses the allow choice's label when sites are allowed globally, and a separate
            // string otherwise.
            final String allowTitle = getString(allowed ? R.string.str022f : R.string.str0140);

            items.add(new TextItem2(allowTitle));

            for (String host: rules.getSecondaryHosts()) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }

        return items;
    }

    /**
     * Opens a single-choice dialog with the host's current state preselected; choices apply at
     * once, OK only closes, and the negative button clears the host's rule.
     */
    public final void showSiteDialog(String host) {
        if (host == null || host.isEmpty()) {
            return;
        }

        final String title = SiteConfs.formatUserAgentLabel(host);
        final String[] entries = {
                getString(R.string.str022f),
                getString(R.string.str022b)
        };

        // isSiteAllowed falls back to the global value when rules are not loaded yet.
        final int checkedItem = viewModel.isSiteAllowed(host) ? 0 : 1;
        DialogBuilder.create(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(entries, checkedItem, (parent, view, position, id) -> onDialogItemSelected(host, parent, view, position, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, view -> onClearClick(host, view))
                .show();
    }

    public final void observeData() {
        // Both streams are tied to the view lifecycle; each value they emit rebuilds the list
        // through onAllowedChanged or onRulesChanged.
        viewModel.getAllowed().observe(getViewLifecycleOwner(), b -> onAllowedChanged(b));
        viewModel.getRulesLive().observe(getViewLifecycleOwner(), r -> onRulesChanged(r));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory())
                .get(SiteSettingsViewModel2.class);
    }

    public final void submitItems(List<Object> items) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

}
