/*
 * Lists the global user agent followed by the hosts that have their own user agent, and edits
 * those choices through UserAgentViewModel. The view model is obtained in onCreate. onViewCreated
 * registers the row binders, observes the selected agent and the host list, and loads both;
 * loading is repeated whenever the fragment is shown again. When either observed value changes,
 * the full list is rebuilt with the view model's current copy of the other. Picking a host opens a
 * single-choice dialog over saved entries, built-in agents and a final custom entry, and the
 * result goes back to the view model.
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
import app.storage.sync.SearchEngine;
import app.site.config.SiteConfs;
import app.sitesettings.model.UserAgentItem;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.ui.settings.ConfigListFragment;
import app.ui.util.FragmentUtils;
import app.ui.util.ThemeUtils;
import app.util2.MenuItemHelper;
import app.util2.EntryHelper;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;

public class UserAgentFragment extends PlaceholderListFragment {

    public UserAgentViewModel viewModel;

    public ItemAdapter adapter;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads so that changes made while the fragment was hidden appear in the list.
        if (!hidden) {
            loadAgents();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ItemAdapter(Collections.emptyList());
        ItemBinder<ListItem> simpleItemBinder = new ActionItemAdapter();
        simpleItemBinder.setClickListener(this::onAgentItemClicked);
        adapter.register(ListItem.class, simpleItemBinder);
        ItemBinder<TextItem> textItemBinder = new TextItemBinder();
        textItemBinder.setClickListener(this::onHelpItemClicked);
        adapter.register(TextItem.class, textItemBinder);
        // Only ListItem and TextItem rows get click listeners; a row class with no registered
        // binder cannot be shown.
        adapter.register(TextItem2.class, new TextItemBinder2());
        recyclerView.setAdapter(adapter);

        observeViewModel();
        loadAgents();
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str004b));
    }

    public final void showHelpDialog() {
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0046)
                .setMessage(R.string.str004c)
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (v, dialog) -> onCustomAgentConfirmed(v, dialog))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public final List<Object> buildItems(SearchEngine current, List<UserAgentItem> agents) {
        List<Object> data = new ArrayList<>();

        // buttons
        data.add(new ListItem(1, getString(R.string.str004b), current == null ? null : current.getName()));
        data.add(new TextItem(2, getString(R.string.str0046),
                ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));

        if (agents == null || agents.isEmpty()) {
            return data;
        }

        // Host rows take the agent item's hashCode as their id and show its host and label.
        data.add(new TextItem2(getString(R.string.str0140)));
        for (UserAgentItem agent : agents) {
            data.add(new ListItem(agent.hashCode(), agent.getHost(), agent.getLabel()));
        }

        return data;
    }

    public final void showCustomAgentDialog(final String host) {
        // The null fallback means only the host's own agent prefills the field, never the global
        // one.
        SearchEngine engine = viewModel.findAgent(host, null);

        String defVal = engine == null ? null : engine.getValue();
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0050)
                .setCanceledOnTouchOutside(false)
                .addEditText(defVal, getString(R.string.str004b), 3)
                .setPositiveButton(android.R.string.ok, (v, dialog) -> onCustomAgentEdited(host, v, dialog))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public final void showAgentDialog(String host) {
        if (host == null || host.isEmpty()) {
            return;
        }

        SearchEngine engine = viewModel.findAgent(host);

        // get the search engines
        List<SearchEngine> engines = new ArrayList<>();
        engines.addAll(EntryHelper.loadEntries(requireContext()));
        engines.addAll(viewModel.getBuiltinAgents());
        // The id -999 marks the custom entry, which is appended last; onAgentSelected checks that
        // id to open the custom text dialog instead of saving.
        engines.add(SearchEngine.create(-999,
                getString(R.string.str0050), null));

        // convert to string array
        // display list dialog with user agent strings
        int size = engines.size();
        String[] labels = new String[size];
        // Stays -1 when no entry has the agent's id, and if several entries share the id the last
        // one wins. For example, a match at the third entry gives selected 2.
        int selected = -1;
        for (int i = 0; i < size; i++) {
            labels[i] = engines.get(i).getName();
            // With no global agent selected findAgent gives null and nothing is preselected.
            if (engine != null && engine.getId() == engines.get(i).getId()) {
                selected = i;
            }
        }

        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(host))
                .setSingleChoiceItems(labels, selected,
                        (parent, view, which, id) -> onAgentSelected(engines, host, parent, view, which, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, v -> onAgentResetClicked(host, v))
                .show();
    }

    public final void observeViewModel() {
        viewModel.getSelectedAgentLiveData().observe(getViewLifecycleOwner(),
                this::onCurrentAgentChanged);
        viewModel.getAgentsLiveData().observe(getViewLifecycleOwner(),
                this::onAgentsLoaded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(UserAgentViewModel.class);
    }

    public final void submitItems(final List<Object> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    public final void loadAgents() {
        // Passes the entries from EntryHelper; the view model adds its built-in agents to them.
        viewModel.loadSiteAgents(EntryHelper.loadEntries(requireContext()));
    }

    // Events

    public final void onAgentItemClicked(View view, int position, ListItem item) {
        // Id 1 is the global row built first by buildItems; every other row opens its host's agent
        // dialog.
        if (item.getId() != 1) {
            showAgentDialog(item.getKey());
        } else {
            FragmentUtils.replaceWithClass(this, ConfigListFragment.class);
        }
    }

    private void onHelpItemClicked(View view, int position, TextItem item) {
        showHelpDialog();
    }

    private void onCustomAgentConfirmed(View v, DialogBuilder.DialogResult result) {
        // The typed text is turned into an ASCII host before the agent dialog opens for it.
        String host = SiteConfs.toAsciiHost(result.edit[0]);
        showAgentDialog(host);
    }

    private void onCustomAgentEdited(String host, View v, DialogBuilder.DialogResult dialog) {
        // Stops without saving when ThemeUtils.hasEmptyEntry reports an empty field.
        if (ThemeUtils.hasEmptyEntry(dialog.edit, 1)) {
            return;
        }

        String agentId = dialog.edit[0];
        // re-associate the host with the new search engine
        SearchEngine engine = SearchEngine.create(-999, agentId, agentId);
        viewModel.setUserAgent(host, engine);
    }

    private void onAgentSelected(List<SearchEngine> engines, String host, AdapterView parent, View v, int which, long id) {
        if (engines.get(which).getId() == -999) {
            showCustomAgentDialog(host);
        } else {
            viewModel.setUserAgent(host, engines.get(which));
        }
    }

    private void onAgentResetClicked(String host, View v) {
        viewModel.resetAgent(host);
    }

    private void onCurrentAgentChanged(SearchEngine agent) {
        // Each callback pairs the new value with the view model's current copy of the other value
        // before rebuilding.
        submitItems(buildItems(agent, viewModel.getAgents()));
    }

    private void onAgentsLoaded(List<UserAgentItem> agents) {
        submitItems(buildItems(viewModel.getSelectedAgent(), agents));
    }

}
