/*
 * Shows a settings list with a default on/off switch, a help row that adds a host, and per-host
 * rows grouped under two headers, and edits them through SiteSettingsViewModel3. onCreate obtains
 * the view model, and onViewCreated registers one binder per row class, subscribes to the view
 * model's two LiveData streams and asks it to load. When either stream changes, the whole list is
 * rebuilt from the new value plus the view model's current copy of the other, and submitItems
 * diffs it into the adapter. Clicks open dialogs whose results go back to the view model, which
 * republishes and so triggers another rebuild.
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
import app.sitesettings.rules.HostRules;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemAdapter;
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
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class SiteSettingsFragment3 extends PlaceholderListFragment {

    /**
     * Set in onCreate, so it exists before onViewCreated, observeViewModel and the click handlers
     * use it.
     */
    public SiteSettingsViewModel3 viewModel;

    /**
     * Created in onViewCreated with an empty list; after that, only submitItems replaces its
     * items.
     */
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ItemAdapter(Collections.emptyList());
        ItemBinder<ListItem> simpleItemBinder = new ActionItemAdapter();
        simpleItemBinder.setClickListener(this::onItemClicked);
        // The adapter picks a binder by the row's class, so every row type that buildItems returns
        // needs a registration here; TextItem2 headers get no click listener.
        adapter.register(ListItem.class, simpleItemBinder);
        ItemBinder<TextItem> textItemBinder = new TextItemBinder();
        textItemBinder.setClickListener(this::onHelpItemClicked);
        adapter.register(TextItem.class, textItemBinder);
        adapter.register(TextItem2.class, new TextItemBinder2());
        ItemBinder<CheckableItem> switchItemBinder = new CheckableItemAdapter();
        switchItemBinder.setClickListener(this::onSwitchToggled);
        adapter.register(CheckableItem.class, switchItemBinder);
        recyclerView.setAdapter(adapter);

        // Observers are attached before loadState publishes. Each LiveData keeps its latest value,
        // so the first list is built from both loaded values once the view is started.
        observeViewModel();
        viewModel.loadState();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str0280));
    }

    public final void showHelpDialog() {
        // The default is read when the dialog opens and passed into the OK handler, so the typed
        // host is stored with the opposite of that default; for example, default on stores false.
        boolean enabled = viewModel.isDefaultEnabled();
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0046)
                .setMessage(getString(enabled ? R.string.str0281 : R.string.str0282))
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (v, dialog) -> onResetDialogOk(enabled, v, dialog))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Rows with ids 1 and 2 always come first, and with a null state only they are returned. Each
     * non-empty host list adds a header and one row per host, and the second header's text depends
     * on enabled. Row ids come from the host string's hashCode, so a host gets the same id on
     * every rebuild.
     */
    public final List<Object> buildItems(boolean enabled, HostRules state) {
        List<Object> data = new ArrayList<>();

        // default switches and buttons
        data.add(new CheckableItem(1, getString(R.string.str0280), enabled));
        data.add(new TextItem(2, getString(R.string.str0046),
                ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));

        if (state == null) {
            return data;
        }

        List<String> hosts = state.getPrimaryHosts();
        if (hosts != null && !hosts.isEmpty()) {
            data.add(new TextItem2(getString(R.string.str022b)));
            for (String host : hosts) {
                data.add(new ListItem(host.hashCode(), host));
            }
        }

        hosts = state.getSecondaryHosts();
        if (hosts != null && !hosts.isEmpty()) {
            data.add(new TextItem2(getString(enabled ? R.string.str022f : R.string.str0140)));
            for (String host : hosts) {
                data.add(new ListItem(host.hashCode(), host));
            }
        }

        return data;
    }

    public final void showSiteDialog(String site) {
        // Rows or callers without a host key open no dialog.
        if (site == null || site.isEmpty()) {
            return;
        }

        // Choice 0 is checked when the view model reports the host enabled, and
        // onPermissionSelected maps index 0 to true, so the label order and that mapping must stay
        // in step. The negative button resets the host instead of choosing.
        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(site))
                .setSingleChoiceItems(new String[]{
                                getString(R.string.str022f),
                                getString(R.string.str022b)},
                        viewModel.isSiteSettingEnabled(site) ? 0 : 1,
                        (parent, view, which, id) -> onPermissionSelected(site, parent, view, which, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, v -> onSiteResetClicked(site, v))
                .show();
    }

    public final void observeViewModel() {
        viewModel.getSiteSettingsLiveData().observe(getViewLifecycleOwner(),
                this::onDefaultChanged);
        viewModel.getStateLiveData().observe(getViewLifecycleOwner(),
                this::onSiteStateChanged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(
                SiteSettingsViewModel3.class);
    }

    public final void submitItems(final List<Object> items) {
        // The diff is computed against the adapter's old list before setItems replaces it. It is
        // dispatched afterwards, so the adapter already holds the new items when the change
        // notifications arrive.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    private void onItemClicked(View view, int position, ListItem item) {
        showSiteDialog(item.getKey());
    }

    private void onHelpItemClicked(View view, int position, TextItem item) {
        showHelpDialog();
    }

    private void onSwitchToggled(View view, int position, CheckableItem item) {
        // Sends the negation of the row's checked value; the switch is redrawn when the view model
        // republishes the default.
        viewModel.setDefaultSetting(!item.getChecked());
    }

    private void onResetDialogOk(boolean enabled, View v, DialogBuilder.DialogResult dialog) {
        // The typed text is passed through SiteConfs.toAsciiHost before it is used as the host
        // key.
        String host = SiteConfs.toAsciiHost(dialog.edit[0]);
        viewModel.setSiteSetting(host, !enabled);
    }

    private void onPermissionSelected(final String host, AdapterView parent, View v, int which, long id) {
        // Index 0 is the first label in showSiteDialog; any other index stores false.
        boolean accepted = (which == 0);
        viewModel.setSiteSetting(host, accepted);
    }

    private void onSiteResetClicked(String host, View v) {
        viewModel.resetSite(host);
    }

    private void onDefaultChanged(Boolean enabled) {
        // Each callback pairs the new value with the view model's current copy of the other value,
        // so every rebuild reflects both.
        submitItems(buildItems(enabled, viewModel.getState()));
    }

    private void onSiteStateChanged(HostRules state) {
        submitItems(buildItems(viewModel.isDefaultEnabled(), state));
    }

}
