/*
 * Shows a list screen for per-host modes, backed by HostModeViewModel. Each host stores one of
 * three modes (1, 2 or 3), and the global setting is itself a mode: 3 when on, 2 when off. A
 * change to either the mode or the rules LiveData rebuilds the whole list from both values and
 * diffs it in. The host dialog offers three choices, translated through toStoredMode and toUiMode.
 * The add dialog chooses a stored mode from the global mode and an optional checkbox.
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
import app.ui.itemlist.SimpleItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.util2.MenuItemHelper;
import app.util2.SizeFormatter;
import app.ui.itemlist.ItemAdapter;
import inject.AppComponent2;
import app.sitesettings.rules.ChoiceSet;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostModeFragment extends PlaceholderListFragment {

    /**
     * Set in onCreate, before onViewCreated or any click handler uses it.
     */
    public HostModeViewModel viewModel;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Location grants the WebView remembers are dropped, so the rules listed here decide.
        SizeFormatter.clearPermissions();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty; rows arrive through submitItems once the ViewModel publishes its mode and
        // rules.
        this.adapter = new ItemAdapter(Collections.emptyList());

        // The switch row changes the global mode, host rows open the host dialog, the add row
        // opens the add dialog, and section headers get no click handler.
        ItemBinder checkableBinder = new CheckableItemAdapter();
        checkableBinder.setClickListener((v, pos, item) -> onToggleChanged(v, pos, (CheckableItem) item));
        adapter.register(CheckableItem.class, checkableBinder);

        ItemBinder textBinder = new ActionItemAdapter();
        textBinder.setClickListener((v, pos, item) -> onItemClicked(v, pos, (ListItem) item));
        adapter.register(ListItem.class, textBinder);

        ItemBinder addBinder = new TextItemBinder();
        addBinder.setClickListener((v, pos, item) -> onAddClicked(v, pos, (TextItem) item));
        adapter.register(TextItem.class, addBinder);

        adapter.register(TextItem2.class, new TextItemBinder2());

        recyclerView.setAdapter(adapter);

        // Observers are attached before loadRules, so the mode and rules it publishes rebuild the
        // list.
        observeData();

        viewModel.loadRules();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str01dd));
    }

    // region Event handling

    private void onToggleChanged(View v, int pos, CheckableItem item) {
        // A checked row means the global mode is 3 now, so a tap switches it to 2; an unchecked
        // row switches it to 3.
        viewModel.setGlobalMode(item.getChecked() ? 2 : 3);
    }

    private void onAddClicked(View v, int pos, TextItem item) {
        showAddDialog();
    }

    public final void onItemClicked(View v, int pos, ListItem item) {
        showHostDialog(item.getKey());
    }

    private void onRulesChanged(ChoiceSet rules) {
        // getMode computes the mode from settings if modeData has no value yet.
        int mode = viewModel.getMode();
        List<Object> items = buildItems(mode, rules);
        submitItems(items);
    }

    private void onModeChanged(Integer mode) {
        ChoiceSet rules = viewModel.getRules();
        List<Object> items = buildItems(mode, rules);
        submitItems(items);
    }

    private void onResetClicked(String host, View v) {
        viewModel.resetRule(host);
    }

    private void onModeSelected(String host, AdapterView parent, View v, int index, long id) {
        // Dialog index 0, 1 and 2 become stored mode 1, 2 and 3.
        int mode = toStoredMode(index);
        viewModel.setRuleMode(host, mode);
    }

    private void onSaveClicked(View v, DialogBuilder.DialogResult result) {
        String host = SiteConfs.toAsciiHost(result.edit[0]);
        // A ticked checkbox stores mode 3. Otherwise the stored mode is the opposite of the global
        // default: with global mode 2 the host gets 1, and with global mode 3 an unticked save
        // gives 2.
        int mode = result.checked
                ? 3
                : (viewModel.getMode() == 2
                ? 1
                : 2);
        viewModel.setRuleMode(host, mode);
    }

    // endregion

    // region Helper methods

    // Maps a choice index of the host dialog to the stored mode value.
    public final int toStoredMode(int mode) {
        // Example: index 2 gives 3, index 1 gives 2, and index 0 or any other value gives 1.
        return (mode == 2)
                ? 3
                : (mode == 1) ? 2 : 1;
    }

    // Maps a stored mode value to the choice index of the host dialog.
    public final int toUiMode(int mode) {
        // For stored modes 1, 2 and 3 this is the inverse of toStoredMode: 2 gives 1, 3 gives 2,
        // and 1 or any other value gives 0.
        return (mode == 2) ? 1 : (mode == 3) ? 2 : 0;
    }

    public final void showAddDialog() {
        DialogBuilder builder = DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0046))
                .setMessage(getString(viewModel.getMode() != 2 ? R.string.str01df : R.string.str01de))
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (v, result) -> onSaveClicked(v, result))
                .setNeutralButton(android.R.string.cancel, null);

        // The checkbox is offered only while the global mode is 2.
        if (viewModel.getMode() == 2) {
            builder.setCheckbox(R.string.str006f, false);
        }

        builder.show();
    }

    /**
     * The fixed rows get ids 1 and 2, and each host row uses its string hash as its id. A null
     * rules object yields only the switch and add rows. The first section lists mode-2 hosts. The
     * second lists mode-3 hosts, which carry an extra subtitle, followed by mode-1 hosts.
     */
    public final List<Object> buildItems(int mode, ChoiceSet rules) {
        List<Object> items = new ArrayList<>();
        // The switch row shows as checked, with its alternate summary, only when the mode is 3.
        String summary = mode == 3 ? getString(R.string.str01e0) : getString(R.string.str007f);
        items.add(new SimpleItem(1, getString(R.string.str01dd), summary,
                mode == 3));
        items.add(new TextItem(2, getString(R.string.str0046), ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));

        if (rules == null) return items;

        List<String> normalHosts = rules.getSitesByMode(2);
        if (!normalHosts.isEmpty()) {
            items.add(new TextItem2(getString(R.string.str007f)));
            for (String host : normalHosts) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }

        List<String> invertHosts = rules.getSitesByMode(3);
        List<String> overrideHosts = rules.getSitesByMode(1);
        // The second header appears if either the mode-3 or the mode-1 list has hosts.
        if (!invertHosts.isEmpty() || !overrideHosts.isEmpty()) {
            items.add(new TextItem2(getString(viewModel.getMode() != 2 ? R.string.str0066 : R.string.str0140)));
            for (String host : invertHosts) {
                items.add(new ListItem(host.hashCode(), host, getString(R.string.str006f)));
            }
            for (String host : overrideHosts) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }

        return items;
    }

    public final void showHostDialog(String host) {
        // A row without a key has nothing to edit, so no dialog is shown.
        if (host == null || host.isEmpty()) return;

        // The preselected choice is the host's stored mode converted to a dialog index;
        // getRuleMode falls back to the global mode. Picking a choice saves at once, so OK only
        // closes the dialog; the negative button resets the host.
        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(host))
                .setSingleChoiceItems(
                        new String[]{getString(R.string.str0060), getString(R.string.str0079), getString(R.string.str006f)},
                        toUiMode(viewModel.getRuleMode(host)), (parent, v, index, id) -> onModeSelected(host, parent, v, index, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, v -> onResetClicked(host, v))
                .show();
    }

    public final void observeData() {
        // Each observer rebuilds the full list, reading the other value from the ViewModel.
        viewModel.getModeData().observe(getViewLifecycleOwner(), mode -> onModeChanged(mode));
        viewModel.getRulesData().observe(getViewLifecycleOwner(), rules -> onRulesChanged(rules));
    }

    public final void submitItems(final List<Object> newItems) {
        // The diff must be taken against adapter.getItems() before setItems replaces them; the
        // result is then dispatched so that only changed rows update.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), newItems));
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The injected factory supplies the repository and settings. ViewModelProvider keeps one
        // instance for this fragment across configuration changes.
        ViewModelProvider provider = new ViewModelProvider(this, AppComponent2.getViewModelFactory());
        viewModel = provider.get(HostModeViewModel.class);
    }


}
