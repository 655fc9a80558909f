/*
 * Shows the list of sites that have their own mode value, and the default mode, and lets the user
 * change either one. The ViewModel holds the default mode (1, 2 or 3) and a ChoiceSet of per-site
 * modes in two LiveData streams. Whenever either stream changes, both values are combined by
 * buildItems, and submitItems diffs the result into the adapter. Dialogs write changes back
 * through the ViewModel, which publishes again and so rebuilds the list. onCreate must run before
 * onViewCreated, because the view setup uses viewModel.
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
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Both fields are assigned in lifecycle callbacks, so they are null until onCreate and
 * onViewCreated have run.
 */
public class CookieSettingsFragment extends PlaceholderListFragment {
    public CookieSettingsViewModel viewModel;
    public ItemAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with an empty list; the first real list arrives from the observers once loadSites
        // publishes.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Each row type gets its own binder: ListItem rows open dialogs, the TextItem row adds a
        // site, and TextItem2 rows are headers with no click handler.
        adapter = new ItemAdapter(Collections.emptyList());
        ItemBinder siteAdapter = new ActionItemAdapter();
        siteAdapter.setClickListener((ItemClickListener<ListItem>) this::onSiteItemClicked);
        adapter.register(ListItem.class, siteAdapter);
        ItemBinder addItemBinder = new TextItemBinder();
        addItemBinder.setClickListener((ItemClickListener<TextItem>) this::onAddSiteClicked);
        adapter.register(app.ui.itemlist.TextItem.class, addItemBinder);
        adapter.register(app.ui.itemlist.TextItem2.class, new TextItemBinder2());

        recyclerView.setAdapter(adapter);

        // Observers are tied to the view lifecycle, so they are dropped when the view is
        // destroyed. Each new view registers them again and reloads sites from the repository.
        observeViewModel();
        viewModel.loadSites();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, so it survives view recreation and is shared
        // by later onViewCreated calls.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(CookieSettingsViewModel.class);
    }

    @Override
    public void configureHeader(TopBar topBar) {
        super.configureHeader(topBar);
        MenuItemHelper.setupItem(topBar, getString(R.string.str00a5));
    }

    private void onAddSiteClicked(View view, int position, TextItem item) {
        showAllowDialog();
    }

    public final void onSiteItemClicked(View view, int position, ListItem item) {
        // Id 1 is the default-mode row built in buildItems. Choosing an option saves the new
        // default at once, and the dialog has no confirm button.
        if (item.getId() == 1) {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str00a5)
                    .setSingleChoiceItems(
                            new String[]{getString(R.string.str0060), getString(R.string.str0079), getString(R.string.str006f)},
                            toChoiceIndex(viewModel.getCurrentChoice()),
                            (dialog, v, which, id) -> onChoiceSelected(dialog, v, which, id))
                    .show();
            return;
        }

        // Every other ListItem is a site row whose key is the host.
        showSiteOptions(item.getKey());
    }

    public final void showAllowDialog() {
        DialogBuilder dialogBuilder = DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0046))
                .setMessage(viewModel.getCurrentChoice() != 2 ? getString(R.string.str00a7) : getString(R.string.str00a6))
                .addEditText("", "www.example.com", 1)
                .setPositiveButton(android.R.string.ok, (dialog, result) -> {
                    // The typed host is converted with toAsciiHost before it is stored.
                    // setSiteChoice then normalizes it again.
                    String formatted = SiteConfs.toAsciiHost(result.edit[0]);
                    int target;
                    // The new site gets a mode different from the default. If the default is 1 or
                    // 3, it gets 2. If the default is 2, it gets 1, or 3 when the checkbox (added
                    // only for default 2) is checked.
                    if (result.checked) {
                        target = 3;
                    } else {
                        target = viewModel.getCurrentChoice() == 2 ? 1 : 2;
                    }
                    viewModel.setSiteChoice(formatted, target);
                })
                .setNeutralButton(android.R.string.cancel, null);

        if (viewModel.getCurrentChoice() == 2) {
            dialogBuilder.setCheckbox(R.string.str006f, false);
        }

        dialogBuilder.show();
    }

    public final void showSiteOptions(String siteDomain) {
        // Rows without a key, such as header-like rows, open nothing.
        if (siteDomain == null || siteDomain.isEmpty()) {
            return;
        }

        DialogBuilder.create(requireContext())
                .setTitle(SiteConfs.formatUserAgentLabel(siteDomain))
                .setSingleChoiceItems(
                        new String[]{getString(R.string.str0060), getString(R.string.str0079), getString(R.string.str006f)},
                        toChoiceIndex(viewModel.getSiteChoice(siteDomain)),
                        (dialog, view, which, id) -> onOptionSelected(siteDomain, dialog, view, which, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, (v) -> viewModel.resetSite(siteDomain))
                .show();
    }

    private void onChoiceSelected(android.widget.AdapterView dialog, View view, int which, long id) {
        viewModel.setDefaultChoice(mapChoice(which));
    }

    private void onOptionSelected(String siteDomain, android.widget.AdapterView dialog, View view, int which, long id) {
        viewModel.setSiteChoice(siteDomain, mapChoice(which));
    }

    public final void observeViewModel() {
        // Each stream rebuilds the full list, reading the other value straight from the ViewModel.
        // A change to either one alone is therefore enough to refresh the screen.
        viewModel.getChoiceLiveData().observe(getViewLifecycleOwner(), choice -> {
            submitItems(buildItems(choice, viewModel.getSiteData()));
        });

        viewModel.getSiteDataLiveData().observe(getViewLifecycleOwner(), sites -> {
            submitItems(buildItems(viewModel.getCurrentChoice(), sites));
        });
    }

    /**
     * Row order: the default-mode row (id 1), the add row (id 2), then the sites with mode 2, then
     * those with modes 3 and 1 under one shared header. Site rows use the host's hashCode as their
     * id, which the diff can use to match rows across rebuilds.
     */
    public final List<Object> buildItems(int choice, ChoiceSet sites) {
        List<Object> items = new ArrayList<>();
        String summary = choice == 3
                ? getString(R.string.str00a9)
                : choice == 2
                ? getString(R.string.str00aa)
                : getString(R.string.str00a8);
        items.add(new ListItem(1, getString(R.string.str00a5), summary));
        items.add(new TextItem(2, getString(R.string.str0046), ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
        // Sites are null before loadSites has run, so only the two fixed rows are shown.
        if (sites == null) {
            return items;
        }

        List<String> favorites = sites.getSitesByMode(2);
        if (!favorites.isEmpty()) {
            items.add(new TextItem2(getString(R.string.str007f)));
            for (String domain : favorites) {
                items.add(new ListItem(domain.hashCode(), domain));
            }
        }

        List<String> thirdParty = sites.getSitesByMode(3);
        List<String> blocked = sites.getSitesByMode(1);
        if (!thirdParty.isEmpty() || !blocked.isEmpty()) {
            // The header text follows the ViewModel's current default, not the choice argument.
            items.add(new TextItem2(viewModel.getCurrentChoice() != 2 ? getString(R.string.str0066) : getString(R.string.str0140)));
            for (String domain : thirdParty) {
                // Mode-3 sites carry a subtitle that separates them from mode-1 sites listed under
                // the same header.
                items.add(new ListItem(domain.hashCode(), domain, getString(R.string.str006f)));
            }
            for (String domain : blocked) {
                items.add(new ListItem(domain.hashCode(), domain));
            }
        }

        return items;
    }

    public final void submitItems(List<Object> items) {
        // The diff must be computed against the adapter's old list before setItems replaces it.
        // The adapter must hold the new list before the updates are dispatched, so that rebinding
        // reads the new rows.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(
                new DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
    }

    // Maps a position in the choice dialog to the stored mode value.
    public final int mapChoice(int which) {
        // Any position other than 1 or 2, including 0, falls through to mode 1.
        if (which == 2) {
            return 3;
        }
        if (which == 1) {
            return 2;
        }
        return 1;
    }

    // Maps a stored mode value back to its position in the choice dialog.
    public final int toChoiceIndex(int value) {
        // Any other value, including 1 or 0 for an unset mode, selects the first option.
        if (value == 3) {
            return 2;
        }
        if (value == 2) {
            return 1;
        }
        return 0;
    }
}
