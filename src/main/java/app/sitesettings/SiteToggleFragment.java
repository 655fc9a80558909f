/*
 * Shows a list for one per-site mode with values 1, 2 and 3, headed by a switch row for the
 * default, which here is only ever 2 or 3. The view model publishes the default and the per-site
 * ChoiceSet through two LiveData. Each observer rebuilds the whole list with buildItems, reading
 * the other value back from the view model, and submitItems diffs it into the adapter. Toggles,
 * row clicks and dialog buttons call the view model, which saves and republishes. onCreate must
 * create the view model before onViewCreated observes it and calls reload.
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
import app.progress.TopBar;
import app.site.config.SiteConfs;
import app.sitesettings.rules.ChoiceSet;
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
import app.ui.itemlist.SimpleItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.util2.MenuItemHelper;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class SiteToggleFragment extends PlaceholderListFragment {

    /**
     * Set in onCreate; every callback goes through it.
     */
    public SiteToggleViewModel viewModel;

    /**
     * Recreated empty with each view; submitItems diffs against its current list.
     */
    public ItemAdapter adapter;

    /**
     * The typed host passes through toAsciiHost. A ticked box stores 3; otherwise a default of 2
     * gives 1 and any other default gives 2. Since the default here is 2 or 3, a default of 3 with
     * the box unticked stores 2.
     */
    private void onDialogInput(View view, DialogBuilder.DialogResult r) {
        String host = SiteConfs.toAsciiHost(r.edit[0]);
        viewModel.setMode(host,
                r.checked ? 3 : viewModel.getMode() == 2 ? 1 : 2);
    }

    /**
     * A tap in the site dialog is saved at once. For example, position 2 stores mode 3.
     */
    private void onModeSelected(String host, AdapterView parent, View view, int position, long id) {
        int modeCode = toModeCode(position);
        viewModel.setMode(host, modeCode);
    }

    private void onClearClicked(String host, View view) {
        viewModel.clearSite(host);
    }

    /**
     * The default changed, so the list is rebuilt with the site set as it stands, which is null
     * before reload.
     */
    private void onModeChanged(Integer mode) {
        submitItems(buildItems(mode, viewModel.getSites()));
    }

    /**
     * The set changed; the default is read back from the view model.
     */
    private void onSitesChanged(ChoiceSet sites) {
        submitItems(buildItems(viewModel.getMode(), sites));
    }

    /**
     * An unchecked row asks for mode 3 and a checked one for 2. The switch's new state shows only
     * after the view model republishes and the list is rebuilt.
     */
    private void onToggleChanged(View v, int position, CheckableItem item) {
        viewModel.setDefaultMode(!item.getChecked() ? 3 : 2);
    }

    private void onAddClicked(View view, int position, TextItem item) {
        showAddDialog();
    }

    /**
     * Opens the site dialog with the row's key as host; a null or empty key opens nothing.
     */
    public final void onItemClicked(View v, int position, ListItem item) {
        showSiteDialog(item.getKey());
    }

    /**
     * The diff is computed from the old and new lists before setItems replaces the old one, then
     * dispatched so the notifications match the new data.
     */
    public final void submitItems(List<Object> items) {
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starts empty, so the first submitItems inserts every row.
        adapter = new ItemAdapter(Collections.emptyList());

        // Checkable rows go to onToggleChanged, ListItems to onItemClicked and the TextItem row to
        // the add dialog; TextItem2 headings have no listener.
        ItemBinder checkableItemAdapter = new CheckableItemAdapter();
        checkableItemAdapter.setClickListener((ItemClickListener<CheckableItem>) (itemView, position, item) ->
                onToggleChanged(itemView, position, item));
        adapter.register(CheckableItem.class, checkableItemAdapter);

        ItemBinder actionItemAdapter = new ActionItemAdapter();
        actionItemAdapter.setClickListener((ItemClickListener<ListItem>) (itemView, position, item) ->
                onItemClicked(itemView, position, item));
        adapter.register(ListItem.class, actionItemAdapter);
        ItemBinder textItemBinder = new TextItemBinder();
        textItemBinder.setClickListener((ItemClickListener<TextItem>) (itemView, bindingAdapterPosition, item) ->
                onAddClicked(itemView, bindingAdapterPosition, item));
        adapter.register(TextItem.class, textItemBinder);
        adapter.register(TextItem2.class, new TextItemBinder2());
        recyclerView.setAdapter(adapter);
        // Observers are attached before reload so that the values it publishes reach this view.
        observeData();
        viewModel.reload();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str0088));
    }

    /**
     * The message depends on whether the default is 2, and the checkbox is added only then, so
     * mode 3 is offered here only while the default is 2.
     */
    public final void showAddDialog() {
        DialogBuilder builder = DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0046))
                .setMessage(getString(viewModel.getMode() != 2 ? R.string.str008a : R.string.str0089));
        // One empty field with a sample host as hint; onDialogInput reads it back as edit[0].
        builder.addEditText("", "www.example.com", 1);
        builder.setPositiveButton(android.R.string.ok, this::onDialogInput);
        builder.setNeutralButton(android.R.string.cancel, null);
        if (viewModel.getMode() == 2) {
            builder.setCheckbox(R.string.str006f, false);
        }
        builder.show();
    }

    /**
     * The first row is a switch with id 1, checked when mode is 3, with subtitle str008b for mode
     * 3 and str0102 otherwise. Next comes the add row with id 2, then a heading and rows for
     * mode-2 sites, then one heading over mode-3 and mode-1 sites, where mode-3 rows get an extra
     * subtitle.
     */
    public final List<Object> buildItems(int mode, ChoiceSet sites) {
        ArrayList<Object> items = new ArrayList<>();
        int description;
        if (mode == 3) {
            description = R.string.str008b;
        } else {
            description = R.string.str0102;
        }

        items.add(new SimpleItem(1, getString(R.string.str0088), getString(description),
                mode == 3));
        items.add(new TextItem(2, getString(R.string.str0046),
                ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
        // Before reload only the two fixed rows are returned.
        if (sites == null) {
            return items;
        }

        List<String> sites2 = sites.getSitesByMode(2);
        if (!sites2.isEmpty()) {
            items.add(new TextItem2(getString(R.string.str007f)));
            for (String site : sites2) {
                // The row id is the host's hashCode, stable for the same host from one rebuild to
                // the next.
                items.add(new ListItem(site.hashCode(), site));
            }
        }

        List<String> sites3 = sites.getSitesByMode(3);
        List<String> sites1 = sites.getSitesByMode(1);
        if (!sites3.isEmpty() || !sites1.isEmpty()) {
            // The heading text uses the view model's current default: str0140 when it is 2,
            // str0066 otherwise.
            items.add(new TextItem2(
                    getString(viewModel.getMode() != 2 ? R.string.str0066 : R.string.str0140)));
            for (String site : sites3) {
                items.add(new ListItem(site.hashCode(), site, getString(R.string.str006f)));
            }
            for (String site : sites1) {
                items.add(new ListItem(site.hashCode(), site));
            }
        }
        return items;
    }

    /**
     * The host's effective mode, its own or the default, is preselected through toIndex. A tap
     * saves at once, OK only closes, and the negative button clears the host's entry.
     */
    public final void showSiteDialog(final String host) {
        if (host == null || host.isEmpty()) {
            return;
        }

        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(host))
                .setSingleChoiceItems(new String[]{
                        getString(R.string.str0060),
                        getString(R.string.str0079),
                        getString(R.string.str006f)
                }, toIndex(viewModel.getModeFor(host)),
                        (parent, view, position, id) ->
                                onModeSelected(host, parent, view, position, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, view -> onClearClicked(host, view)).show();
    }

    /**
     * Bound to the view lifecycle, so a recreated view gets fresh observers and the old ones stop.
     */
    public final void observeData() {
        viewModel.getModeLiveData().observe(getViewLifecycleOwner(), this::onModeChanged);

        viewModel.getSitesLiveData().observe(getViewLifecycleOwner(), this::onSitesChanged);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The AppComponent2 factory supplies the dependencies; the instance survives configuration
        // changes for this fragment.
        viewModel = new ViewModelProvider(this,
                AppComponent2.getViewModelFactory()).get(SiteToggleViewModel.class);
    }

    // Maps a choice position (0, 1, 2) to a mode (1, 2, 3).
    public final int toModeCode(int position) {
        return position == 2 ? 3 : position == 1 ? 2 : 1;
    }

    /**
     * The inverse of toModeCode for modes 1 to 3; any other value maps to index 0.
     */
    public final int toIndex(int mode) {
        return mode == 2 ? 1 : mode == 3 ? 2 : 0;
    }
}
