/*
 * Shows a global three-state option and per-host on/off rules as one RecyclerView list fed by
 * HostRuleViewModel. Both LiveData streams trigger refresh, which rebuilds every row from the view
 * model's current values and diffs them into the adapter. Rows are told apart by id and class: id
 * 1 opens the global dialog, the TextItem row opens the add dialog, and host rows open a per-host
 * dialog. Dialog choices go back to the view model, whose LiveData then calls refresh.
 */
package app.sitesettings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.DialogBuilder;
import app.flags.ReaderOptions;
import app.progress.TopBar;
import app.site.config.SiteConfs;
import app.sitesettings.rules.HostRules;
import app.theme.ThemeDrawables;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ItemBinder;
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

/**
 * The global image option (on, off or the str01a6 mode) and per-host image rules, backed by
 * HostRuleViewModel; same layout as DomainSettingsFragment.
 */
public class HyphenSettingsFragment extends PlaceholderListFragment {

    public HostRuleViewModel viewModel;
    public ItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model comes from the app's factory and is scoped to this fragment, so it
        // outlives view recreation.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(HostRuleViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts empty; the first refresh fills it.
        adapter = new ItemAdapter(Collections.emptyList());

        ItemBinder listBinder = new ActionItemAdapter();
        listBinder.setClickListener((v, pos, item) -> onItemClicked((ListItem) item));
        adapter.register(ListItem.class, listBinder);

        ItemBinder addBinder = new TextItemBinder();
        // Only the TextItem row, the "add" entry, uses this binder. Section headers are TextItem2
        // and take no clicks.
        addBinder.setClickListener((v, pos, item) -> showAddDialog());
        adapter.register(TextItem.class, addBinder);

        adapter.register(TextItem2.class, new TextItemBinder2());
        recyclerView.setAdapter(adapter);

        // Each observer ignores the value it receives. refresh reads both settings and rules
        // again, so either change rebuilds the whole list.
        viewModel.getSettingsLiveData().observe(getViewLifecycleOwner(), options -> refresh());
        viewModel.getRulesLiveData().observe(getViewLifecycleOwner(), rules -> refresh());
        // Starts the load whose results arrive through the rule observer above.
        viewModel.loadRules();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str01a1));
    }

    private void onItemClicked(ListItem item) {
        // Id 1 is the global row. Every other clickable ListItem is treated as a host row.
        if (item.getId() == 1) {
            showGlobalDialog();
        } else {
            showHostDialog(item.getKey());
        }
    }

    /**
     * Traced: index 0 calls saveSettings(false, true), index 1 calls (false, false) and index 2
     * calls (true, true).
     */
    private void onGlobalSelected(AdapterView parent, View v, int index, long id) {
        // 0 on, 1 off, 2 the str01a6 mode, which keeps images on otherwise.
        viewModel.saveSettings(index == 2, index != 1);
    }

    private void onHostSelected(String host, AdapterView parent, View v, int index, long id) {
        // Index 0, the first entry, stores true; index 1 stores false.
        viewModel.setRule(host, index == 0);
    }

    /**
     * result.edit[0] is the text of the single edit field, which is converted by
     * SiteConfs.toAsciiHost before saving. With the global value on, the new host gets false.
     */
    private void onAddConfirmed(boolean enabled, View v, DialogBuilder.DialogResult result) {
        // A host added here gets the rule opposite to the global value at the time the dialog
        // opened.
        viewModel.setRule(SiteConfs.toAsciiHost(result.edit[0]), !enabled);
    }

    /**
     * The italic flag is checked first, so it wins over the hyphenated flag, matching the order
     * used for the preselected index in showGlobalDialog.
     */
    public final String globalLabel(ReaderOptions options) {
        if (options.isItalicText()) {
            return getString(R.string.str01a6);
        }
        return getString(options.isHyphenated() ? R.string.str0066 : R.string.str007f);
    }

    public final void showGlobalDialog() {
        ReaderOptions options = viewModel.getSettings();
        // -1 while settings are not yet loaded. Otherwise italic gives 2, hyphenated gives 0 and
        // anything else gives 1.
        int checked = options == null ? -1 : options.isItalicText() ? 2 : options.isHyphenated() ? 0 : 1;
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str01a1)
                .setSingleChoiceItems(new String[]{getString(R.string.str0066), getString(R.string.str007f), getString(R.string.str01a6)},
                        checked, (parent, v, index, id) -> onGlobalSelected(parent, v, index, id))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public final void showAddDialog() {
        // The global value is read once here and captured by the button's lambda, so a change
        // while the dialog is open does not alter the new host's rule.
        boolean enabled = viewModel.isGlobalEnabled();
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0046)
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (v, result) -> onAddConfirmed(enabled, v, result))
                .setNeutralButton(android.R.string.cancel, (View.OnClickListener) null)
                .show();
    }

    public final void showHostDialog(String host) {
        if (host == null || host.isEmpty()) {
            return;
        }
        // The current rule preselects the entry. The negative button drops the host's rule through
        // resetRule.
        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(host))
                .setSingleChoiceItems(new String[]{getString(R.string.str0060), getString(R.string.str0079)},
                        viewModel.isAllowed(host) ? 0 : 1,
                        (parent, v, index, id) -> onHostSelected(host, parent, v, index, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, v -> viewModel.resetRule(host))
                .show();
    }

    public final void refresh() {
        List<Object> items = buildItems(viewModel.getSettings(), viewModel.getHostRules());
        // The diff is computed before setItems, while getItems still returns the old list.
        // Swapping the order would compare the new list with itself and dispatch no changes.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    public final List<Object> buildItems(ReaderOptions options, HostRules rules) {
        List<Object> items = new ArrayList<>();
        // The global row shows no value text until settings have loaded.
        items.add(new ListItem(1, getString(R.string.str01a1), options == null ? null : globalLabel(options)));
        items.add(new TextItem(2, getString(R.string.str0046), ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
        // Without rules, only the two fixed rows are shown.
        if (rules == null) {
            return items;
        }
        // Off hosts appear under the same string globalLabel uses for off (str007f), and on hosts
        // under the one for on (str0066). A header is added only for a non-empty section.
        if (!rules.getPrimaryHosts().isEmpty()) {
            items.add(new TextItem2(getString(R.string.str007f)));
            for (String host : rules.getPrimaryHosts()) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }
        if (!rules.getSecondaryHosts().isEmpty()) {
            items.add(new TextItem2(getString(R.string.str0066)));
            for (String host : rules.getSecondaryHosts()) {
                items.add(new ListItem(host.hashCode(), host));
            }
        }
        return items;
    }
}
