/*
 * Shows a list screen for per-host enabled/disabled rules, backed by HostToggleViewModel. The
 * screen has one global switch, an add row and up to two sections of hosts. The ViewModel is
 * fetched in onCreate. onViewCreated wires the adapter, attaches observers to the enabled and
 * rules LiveData, then asks the ViewModel to load. Each LiveData change rebuilds the whole item
 * list from the current pair of values and passes it to submitItems, which diffs it against the
 * shown list. Row clicks open dialogs whose buttons call into the ViewModel, and its LiveData
 * updates refresh the list.
 */
package app.sitesettings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import app.dialog.DialogBuilder;
import app.progress.TopBar;
import app.site.config.SiteConfs;
import app.theme.ThemeDrawables;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.util2.MenuItemHelper;
import app.ui.itemlist.ItemAdapter;
import inject.AppComponent2;
import app.sitesettings.rules.HostRules;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DomainSettingsFragment extends PlaceholderListFragment {

    /**
     * Set in onCreate, so it is non-null by the time onViewCreated and any click handler run.
     */
    public HostToggleViewModel viewModel;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty; real content arrives through submitItems once the LiveData values are set.
        this.adapter = new ItemAdapter(Collections.emptyList());

        // Each item class gets its own binder. Host rows open the host dialog, the add row opens
        // the add dialog, section headers get no click handler, and the switch row flips the
        // global setting.
        ItemBinder textBinder = new ActionItemAdapter();
        textBinder.setClickListener((v, pos, item) -> onItemClicked(v, pos, (ListItem) item));
        adapter.register(ListItem.class, textBinder);

        ItemBinder addBinder = new TextItemBinder();
        addBinder.setClickListener((v, pos, item) -> onAddClicked(v, pos, (TextItem) item));
        adapter.register(TextItem.class, addBinder);

        adapter.register(TextItem2.class, new TextItemBinder2());

        ItemBinder checkableBinder = new CheckableItemAdapter();
        checkableBinder.setClickListener(
                (v, pos, item) -> onToggleChanged(v, pos, (CheckableItem) item));
        adapter.register(CheckableItem.class, checkableBinder);

        recyclerView.setAdapter(adapter);

        // Observers are attached before loadRules, so the values loadRules publishes reach
        // onRulesChanged and onEnabledChanged.
        observeData();

        viewModel.loadRules();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str01c9));
    }

    // region Event handling

    private void onToggleChanged(View v, int pos, CheckableItem item) {
        // The item still holds the old state, so the new global value is its negation. The row is
        // redrawn later from enabledData rather than changed here.
        viewModel.setGlobalEnabled(!item.getChecked());
    }

    private void onAddClicked(View v, int pos, TextItem item) {
        showAddDialog();
    }

    private void onItemClicked(View v, int pos, ListItem item) {
        showHostDialog(item.getKey());
    }

    private void onRulesChanged(HostRules rules) {
        // The rules changed but the switch did not, so its state is read back from settings
        // through the ViewModel.
        boolean enabled = viewModel.isGlobalEnabled();
        List<Object> items = buildItems(enabled, rules);
        submitItems(items);
    }

    private void onEnabledChanged(Boolean enabled) {
        HostRules rules = viewModel.getRules();
        List<Object> items = buildItems(enabled, rules);
        submitItems(items);
    }

    private void onResetClicked(String host, View view) {
        viewModel.resetRule(host);
    }

    private void onModeSelected(String host, AdapterView parent, View v, int index,
            long id) {
        // Choice index 0 stores the host as enabled; any other index stores it as disabled.
        viewModel.setRule(host, index == 0);
    }

    private void onSaveClicked(boolean enabled, View view, DialogBuilder.DialogResult result) {
        // The typed host is converted with toAsciiHost before storing. A host added while the
        // global switch is on is saved with enabled false, and saved with enabled true while the
        // switch is off, so a new rule is always the opposite of the default.
        String host = SiteConfs.toAsciiHost(result.edit[0]);
        viewModel.setRule(host, !enabled);
    }

    // endregion

    // region Helper methods

    public final void showAddDialog() {
        // Read once, so the message and the save callback use the same value even if the global
        // switch changes while the dialog is open.
        boolean enabled = viewModel.isGlobalEnabled();
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0046)
                .setMessage(getString(enabled ? R.string.str01cb : R.string.str01ca))
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (v, result) -> onSaveClicked(enabled, v, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The fixed rows get ids 1 and 2, and each host row uses its string hash as its id. A null
     * rules object yields only the switch and add rows. Each host section and its header appear
     * only when its list is non-null and non-empty.
     */
    public final List<Object> buildItems(boolean enabled, HostRules rules) {
        List<Object> items = new ArrayList<>();
        items.add(new CheckableItem(1, getString(R.string.str01c9), enabled ? getString(R.string.str01cc) : getString(R.string.str007f), enabled));
        items.add(new TextItem(2, getString(R.string.str0046), ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));

        if (rules == null) return items;

        if (rules.getPrimaryHosts() != null && !rules.getPrimaryHosts().isEmpty()) {
            items.add(new TextItem2(getString(R.string.str007f)));
            for (String host : rules.getPrimaryHosts()) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }

        if (rules.getSecondaryHosts() != null && !rules.getSecondaryHosts().isEmpty()) {
            // The header wording of the second section follows the global switch.
            items.add(new TextItem2(getString(enabled ? R.string.str0066 : R.string.str0140)));
            for (String host : rules.getSecondaryHosts()) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }

        return items;
    }

    public final void showHostDialog(String host) {
        // A row without a key has nothing to edit, so no dialog is shown.
        if (host == null || host.isEmpty()) return;

        // The preselected choice is 0 when the host currently resolves to enabled and 1 otherwise.
        // Picking a choice saves at once, so OK only closes the dialog; the negative button resets
        // the host to the default.
        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(host))
                .setSingleChoiceItems(
                        new String[]{getString(R.string.str0060), getString(R.string.str0079)},
                        viewModel.isRuleEnabled(host) ? 0 : 1,
                        (parent, v, index, id) -> onModeSelected(host, parent, v, index, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, v -> onResetClicked(host, v))
                .show();
    }

    public final void observeData() {
        viewModel.getEnabledData()
                .observe(getViewLifecycleOwner(), enabled -> onEnabledChanged(enabled));
        viewModel.getRulesData().observe(getViewLifecycleOwner(), rules -> onRulesChanged(rules));
    }

    public final void submitItems(final List<Object> newItems) {
        // The diff must be taken against adapter.getItems() before setItems replaces them. The
        // result is then dispatched to the adapter so that only the changed rows are updated.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), newItems));
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory comes from the app component, which supplies the ViewModel's repository and
        // settings. ViewModelProvider keeps the same instance for this fragment across
        // configuration changes.
        ViewModelProvider provider = new ViewModelProvider(this, AppComponent2.getViewModelFactory());
        viewModel = provider.get(HostToggleViewModel.class);
    }


}
