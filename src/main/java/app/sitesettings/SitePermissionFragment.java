/*
 * Shows a settings list for one per-site mode with three values, 1, 2 and 3, and a default that
 * applies to sites with no mode of their own. The view model holds the default in one LiveData and
 * the per-site ChoiceSet in another. A change to either one makes buildItems rebuild the whole
 * list, using the current value of the other, and submitItems diffs the result into the adapter.
 * Row clicks open dialogs whose callbacks go back to the view model, which saves the change and
 * republishes it, so the list refreshes through the observers and is never edited in place. The
 * view model must exist before onViewCreated observes it and calls reload.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class SitePermissionFragment extends PlaceholderListFragment {

    /**
     * Created in onCreate and scoped to this fragment; every callback reads through it, so none of
     * them may run before onCreate.
     */
    public SitePermissionViewModel viewModel;

    /**
     * A fresh empty adapter is made on each onViewCreated; submitItems always diffs against the
     * list it currently holds.
     */
    public ItemAdapter adapter;

    private void onDialogInput(View view, DialogBuilder.DialogResult result) {
        // The typed entry goes through SiteConfs.toAsciiHost before storing. A checked box
        // stores mode 3; otherwise the site gets the opposite of the default, 1 when the default
        // is 2 and 2 otherwise.
        String host = SiteConfs.toAsciiHost(result.edit[0]);
        viewModel.setMode(host,
                result.checked ? 3 : viewModel.getMode() == 2 ? 1 : 2);
    }

    /**
     * The position comes from the three-choice list in showSiteDialog and is saved as soon as it
     * is tapped. For example, position 1 stores mode 2 for the host.
     */
    private void onModeSelected(String host, AdapterView parent, View view, int position, long id) {
        viewModel.setMode(host, toModeCode(position));
    }

    /**
     * Drops the host's own entry, so the host follows the default again.
     */
    private void onClearClicked(String host, View view) {
        viewModel.clearSite(host);
    }

    /**
     * A mode update carries only the default, so the site set is read back from the view model; it
     * is null until reload has run.
     */
    private void onModeChanged(Integer mode) {
        submitItems(buildItems(mode, viewModel.getSites()));
    }

    /**
     * The new set comes in and the default is read back, loaded from settings if it was never
     * read.
     */
    private void onSitesChanged(ChoiceSet sites) {
        submitItems(buildItems(viewModel.getMode(), sites));
    }

    /**
     * The new default goes to settings; the list rebuilds only once the view model republishes the
     * mode and onModeChanged runs.
     */
    private void onPermissionPicked(AdapterView parent, View view, int position, long id) {
        int modeCode = toModeCode(position);
        viewModel.setDefaultMode(modeCode);
    }

    private void onAddClicked(View view, int position, TextItem item) {
        showAddDialog();
    }

    /**
     * The row with id 1 is the default-mode header built by buildItems, and any other ListItem is
     * a site row keyed by its host. The default dialog preselects the current default through
     * toIndex and passes the tapped position to onPermissionPicked.
     */
    public final void onItemClicked(View view, int position, ListItem item) {
        if (item.getId() != 1) {
            showSiteDialog(item.getKey());
        } else {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0236)
                    .setSingleChoiceItems(new String[]{
                            this.getString(R.string.str0060),
                            this.getString(R.string.str0079),
                            this.getString(R.string.str006f),
                    }, toIndex(viewModel.getMode()),
                            (parent, itemView, itemPosition, id) ->
                                    onPermissionPicked(parent, itemView, itemPosition, id))
                    .show();
        }
    }

    /**
     * The diff is taken between the old and new lists before setItems drops the old one. It is
     * dispatched afterwards, so the adapter reports changes whose positions match the data it now
     * holds.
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

        ItemBinder mActionItemAdapter = new ActionItemAdapter();
        // Header and site rows are ListItems and go to onItemClicked, and the TextItem row opens
        // the add dialog; TextItem2 headings get no click listener.
        mActionItemAdapter.setClickListener((ItemClickListener<ListItem>) (itemView, position, item) ->
                onItemClicked(itemView, position, item));
        adapter.register(ListItem.class, mActionItemAdapter);
        ItemBinder mTextItemBinder = new TextItemBinder();
        mTextItemBinder.setClickListener((ItemClickListener<TextItem>) (itemView, position, item) ->
                onAddClicked(itemView, position, item));
        adapter.register(TextItem.class, mTextItemBinder);
        adapter.register(TextItem2.class, new TextItemBinder2());
        recyclerView.setAdapter(adapter);
        // Observers are attached before reload so that the values reload publishes reach this
        // view. LiveData also hands its latest value to a new observer, so a recreated view is
        // filled as well.
        observeData();
        viewModel.reload();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str0236));
    }

    /**
     * The message depends on whether the default is 2, and only in that case is the checkbox
     * added. Mode 3 can therefore be chosen here only while the default is 2; with a default of 1
     * or 3, a new site gets mode 2.
     */
    public final void showAddDialog() {
        DialogBuilder builder = DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0046))
                .setMessage(getString(viewModel.getMode() != 2 ? R.string.str0238 : R.string.str0237));
        // A single empty field with a sample host as hint; onDialogInput reads it back as edit[0].
        builder.addEditText("", "www.example.com", 1);
        builder.setPositiveButton(android.R.string.ok, this::onDialogInput);
        // Cancel has no listener, so nothing is stored.
        builder.setNeutralButton(android.R.string.cancel, null);
        if (viewModel.getMode() == 2) {
            builder.setCheckbox(R.string.str006f, false);
        }
        builder.show();
    }

    /**
     * Rows in order are: the header with id 1, whose subtitle names the default; the add row with
     * id 2; a heading and rows for mode-2 sites; and one heading over all mode-3 and mode-1 sites,
     * where mode-3 rows carry an extra subtitle. A heading is added only when its group has sites.
     */
    public final List<Object> buildItems(int mode, ChoiceSet sites) {
        ArrayList<Object> items = new ArrayList<>();
        int description;
        // Subtitle choice: mode 3 gives str023a, 2 gives str023b, and any other value, 1 included,
        // gives str0239.
        if (mode == 3) {
            description = R.string.str023a;
        } else {
            description = mode == 2 ? R.string.str023b : R.string.str0239;
        }

        items.add(new ListItem(1, getString(R.string.str0236), getString(description)));
        items.add(new TextItem(2, getString(R.string.str0046),
                ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
        // Before reload the set is null, so only the two fixed rows show.
        if (sites == null) {
            return items;
        }

        List<String> sites2 = sites.getSitesByMode(2);
        if (!sites2.isEmpty()) {
            items.add(new TextItem2(getString(R.string.str007f)));
            for (String site : sites2) {
                // The row id is the host string's hashCode, which stays the same for the same host
                // from one rebuild to the next.
                items.add(new ListItem(site.hashCode(), site));
            }
        }

        List<String> sites3 = sites.getSitesByMode(3);
        List<String> sites1 = sites.getSitesByMode(1);
        if (!sites3.isEmpty() || !sites1.isEmpty()) {
            // The heading text follows the view model's current default: str0140 when it is 2,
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
     * A null or empty host opens nothing. The dialog preselects the host's effective mode through
     * toIndex, and a tap saves the new mode at once through onModeSelected. OK has no listener of
     * its own, and the negative button clears the host's entry.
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
     * Both observers are bound to the view lifecycle, so they stop with the view, and a recreated
     * view attaches its own without doubling up.
     */
    public final void observeData() {
        viewModel.getModeLiveData().observe(getViewLifecycleOwner(), this::onModeChanged);

        viewModel.getSitesLiveData().observe(getViewLifecycleOwner(), this::onSitesChanged);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The AppComponent2 factory supplies the repository and settings; ViewModelProvider hands
        // back the same instance for this fragment across configuration changes.
        viewModel = new ViewModelProvider(this,
                AppComponent2.getViewModelFactory()).get(SitePermissionViewModel.class);
    }

    // Maps a choice position (0, 1, 2) to a mode (1, 2, 3).
    public final int toModeCode(int position) {
        return position == 2 ? 3 : position == 1 ? 2 : 1;
    }

    /**
     * The inverse of toModeCode for modes 1 to 3; any other value, 0 for example, falls to index
     * 0.
     */
    public final int toIndex(int mode) {
        return mode == 2 ? 1 : mode == 3 ? 2 : 0;
    }
}
