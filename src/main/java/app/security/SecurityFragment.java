/*
 * Shows a settings list for syncing to WebDAV storage, built from the SyncingConfig that
 * lockManager holds. buildItems turns that config into an account row, a header, an enable toggle,
 * an options row and a menu row, and submitItems diffs them into the ItemAdapter. Click handlers
 * open dialogs that write a changed config back through lockManager.setConfig and then call
 * refreshItems, so the list always follows the stored config. startVerification runs a SyncSource
 * item query for a numeric mode on a background thread and reports the returned SyncError list.
 * onAttach hands the fragment to AppComponent2 for injection, and this must happen before
 * onViewCreated, because buildItems reads lockManager.
 */
package app.security;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rx.bind.Observables;
import app.util2.TimeFormat;
import app.util2.ViewStyles;
import inject.AppComponent2;
import app.flags.ReaderSettings;
import app.sync.data.SyncSource;
import app.sync.SyncError;
import app.sync.storage.StorageConfig;
import app.sync.storage.SyncingConfig;
import app.sync.storage.WebDavConfig;
import app.sync.storage.WebDavConfigBundle;
import app.sync.ui.SyncTabsFragment;
import app.theme.ThemeDrawables;
import io.reactivex.rxjava3.core.Single;
import app.util.ObjectUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.IconItem;
import app.ui.itemlist.IconItemAdapter;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.util.UiMessages;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import timber.log.Timber;

public class SecurityFragment extends Fragment {

    /**
     * Created in onViewCreated with an empty list; submitItems diffs every rebuilt list against
     * the items it currently holds.
     */
    public ItemAdapter adapter;
    /**
     * Every handler reads a fresh config from here rather than caching one, so each dialog starts
     * from the stored state.
     */
    public SyncSource lockManager;
    public ReaderSettings settingsStore;

    public RecyclerView recyclerView;

    /**
     * Time in milliseconds of the last startVerification call that got past the throttle; it
     * starts at 0, so the first call always passes.
     */
    public long lastActionTime;

    /**
     * Returns the rows in a fixed order with ids 2, 3, 4 and 5, which onToggleClicked and
     * onOptionItemClicked match on; the TextItem2 header has no id.
     */
    public final List<Object> buildItems() {
        final SyncingConfig config = lockManager.getConfig();
        final WebDavConfig webDavConfig;
        // Only WebDavConfig storage counts as set up; a missing config or any other StorageConfig
        // type is treated as no setup.
        if (config != null && (config.getStorageConfig() instanceof WebDavConfig)) {
            webDavConfig = (WebDavConfig) config.getStorageConfig();
        } else {
            webDavConfig = null;
        }

        List<Object> items = new ArrayList<>();

        // An empty WebDAV config counts the same as none; this flag is passed as the last argument
        // of the toggle, options and menu rows.
        final boolean emptySyncParams = (webDavConfig == null || webDavConfig.isEmpty());
        IconItem passItem;
        if (emptySyncParams) {
            // no setup yet;
            passItem = new IconItem(2,
                    getString(R.string.str031e),
                    getString(R.string.str0220),
                    ThemeDrawables.getIcon(requireContext(), R.drawable.draw0079, R.string.str0370),
                    getString(R.string.str030f),
                    false, false);
        } else {
            // webdav parameters are set;
            final long lastSync = lockManager.getVersion();
            String subtitle = null;
            String title = null;
            if (webDavConfig.getUser() != null && !webDavConfig.getUser().isEmpty()) {
                // show hidden user;
                final int hiddenLength = Math.max(0, webDavConfig.getUser().length() - 3);
                if (hiddenLength > 0) {
                    final StringBuilder b = new StringBuilder();
                    b.append(webDavConfig.getUser().substring(0, webDavConfig.getUser().length() - hiddenLength));
                    for (int i = hiddenLength; i > 0; i --)
                        b.append('*');
                    title = getString(R.string.str031f, b.toString());
                } else {
                    title = getString(R.string.str031f, webDavConfig.getUser());
                }
            } else {
                title = getString(R.string.str031e);
            }
            // A version of 0 picks the str018a text; any other value is passed to
            // TimeFormat.formatTimeAgo.
            if (lastSync == 0) {
                subtitle = getString(R.string.str018a);
            } else {
                subtitle = getString(R.string.str0320, TimeFormat.formatTimeAgo(requireContext(), lastSync));
            }
            passItem = new IconItem(2,
                    title,
                    subtitle,
                    ThemeDrawables.getIcon(requireContext(), R.drawable.draw0079, R.string.str0370),
                    getString(R.string.str030f),
                    true);
        }
        items.add(passItem);

        // enable sync option;
        items.add(new TextItem2(getString(R.string.str0072)));
        // Checked only when a config exists and is enabled.
        final CheckableItem syncItem = new CheckableItem(3,
                getString(R.string.str0072),
                null, (config != null && config.isEnabled()), emptySyncParams);
        items.add(syncItem);

        // options;
        final String[] options = new String[5];
        final int flags = (config == null) ? 0 : config.getStateFlags();
        int optionIndex = 0;
        // A value of zero skips all checks. So does a negative one (top bit set), which then shows
        // the str0313 summary.
        if (flags > 0) {
            // with values;
            if ((flags & 0x40) == 0x40) {
                options[optionIndex++] = getString(R.string.str0312);
            }
            if ((flags & 0x10) == 0x10) {
                options[optionIndex++] = getString(R.string.str0311);
            }
            if ((flags & 0x20) == 0x20) {
                options[optionIndex++] = getString(R.string.str0314);
            }
        }
        final ListItem optionsItem;
        // With no bit set, the row shows the str0313 text. Otherwise the labels are joined with
        // the str00e7 separator; for example 0x50 gives the str0312 label, the separator, then the
        // str0311 label.
        if (optionIndex == 0) {
            optionsItem = new ListItem(4,
                    getString(R.string.str0310),
                    getString(R.string.str0313),
                    emptySyncParams);
        } else {
            optionsItem = new ListItem(4,
                    getString(R.string.str0310),
                    TextUtils.join(getString(R.string.str00e7), Arrays.copyOf(options, optionIndex)),
                    emptySyncParams);
        }
        items.add(optionsItem);

        // menu;
        final ListItem syncMenuItem = new ListItem(5,
                getString(R.string.str0317),
                null,
                emptySyncParams);
        items.add(syncMenuItem);

        return items;
    }

    /**
     * Builds four lowercase letters, 26^4 = 456976 possible keys. onSyncingResult calls it again
     * until the key differs from the old config id.
     */
    public final String generateRandomKey() {
        final StringBuilder b = new StringBuilder();
        final Random random = new Random();
        for (int i = 0; i < 4; i ++) {
            final char c = "abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(26));
            b.append(c);
        }
        return b.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 is MATCH_PARENT for both sides, so the list fills the fragment's container.
        recyclerView = new ViewAnchor<>(
                new RecyclerView(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .apply(view -> {
                    ViewStyles.styleEdgeEffect(view);
                    ViewStyles.applyFastScroll(view);
                })
                .getView();

        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starting empty means the first submitItems diff reports every row as an insert.
        adapter = new ItemAdapter(Collections.emptyList());

        IconItemAdapter passItemBinder = new IconItemAdapter();
        // On the account row, a tap opens the setup dialog, an icon tap runs mode 1, and an icon
        // long press opens the sync menu.
        passItemBinder.setClickListener((clickedView, position, data) -> onSetPasswordClicked(clickedView, position, data));
        passItemBinder.setIconClickListener((clickedView, position, data) -> onModeOneClicked(clickedView, position, data));
        passItemBinder.setIconLongClickListener((clickedView, position, data) -> onSyncClicked(clickedView, position, data));

        // Each row class gets its own binder before the adapter is attached to the RecyclerView.
        adapter.register(IconItem.class, passItemBinder);
        // setup item binders;

        CheckableItemAdapter columnItemAdapter = new CheckableItemAdapter();
        columnItemAdapter.setClickListener(this::onToggleClicked);
        adapter.register(CheckableItem.class, columnItemAdapter);

        // actions;
        ActionItemAdapter actionItemBinder = new ActionItemAdapter();
        actionItemBinder.setClickListener(this::onOptionItemClicked);
        adapter.register(ListItem.class, actionItemBinder);

        adapter.register(TextItem2.class, new TextItemBinder2());

        recyclerView.setAdapter(adapter);

        // First fill of the list; it runs after injection, so lockManager is already set.
        refreshItems();
    }

    public final void refreshItems() {
        // rebuild items;
        submitItems(buildItems());
    }

    /**
     * Changes the toggle in place instead of rebuilding the list. With no stored config, the click
     * is ignored and the check mark stays unchanged.
     */
    public final void onToggleClicked(View view, int position, CheckableItem item) {
        if (item.getId() == 3) {
            final SyncingConfig config = lockManager.getConfig();
            if (config == null)
                return;
            // The item is the same object the adapter holds, so flipping it and calling
            // notifyItemChanged rebinds the row with its new state.
            item.setChecked(!item.getChecked());
            // persist state;
            config.setEnabled(item.getChecked());
            lockManager.setConfig(config);
            adapter.notifyItemChanged(position);
        }
    }

    public final void onOptionItemClicked(View view, int position, ListItem item) {
        // Ids come from buildItems: 4 is the options row, 5 is the sync menu row.
        if (item.getId() == 4) {
            // open options;
            showOptionsDialog(1);
        } else if (item.getId() == 5) {
            // show sync actions;
            showModeDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppComponent2.get(context).inject(this);
    }

    private void onSetPasswordClicked(View view, int position, IconItem item) {
        showSyncDialog();
    }

    private void onModeOneClicked(View view, int position, IconItem item) {
        // Mode 1 maps to SyncSource.getDownloadItems in buildItemsForMode.
        startVerification(1);
    }

    private boolean onSyncClicked(View view, int position, IconItem item) {
        showModeDialog();
        return true;
    }

    /**
     * The mode is passed on to onOptionsChosen. When it is above zero and at least one option is
     * chosen, a run of that mode follows, which lets startVerification resume after asking for
     * options.
     */
    public final void showOptionsDialog(final int mode) {
        final SyncingConfig config = lockManager.getConfig();
        if (config == null)
            return;

        final int flags = config.getStateFlags();
        int optionCount = 0;

        // Turns the stored bits into preselected dialog indexes; for example flags 0x30 gives [1,
        // 2] after trimming to optionCount.
        int[] selected = new int[3];
        if ((flags & 0x40) == 0x40) {
            selected[optionCount ++] = 0;
        }
        if ((flags & 0x10) == 0x10) {
            selected[optionCount ++] = 1;
        }
        if ((flags & 0x20) == 0x20) {
            selected[optionCount ++] = 2;
        }

        DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.str0310))
                .setChoiceItems(new String[] {
                        getString(R.string.str0312),
                        getString(R.string.str0311),
                        getString(R.string.str0314),
                }, Arrays.copyOf(selected, optionCount))
                .setPositiveButton(android.R.string.ok, (v, result) -> onOptionsChosen(config, mode, v, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Rebuilds the flags only from the chosen indexes, so bits other than 0x10, 0x20 and 0x40 are
     * not carried over. For example a selection of [0, 2] gives 0x60. A null or empty selection
     * gives 0, which clears every option, and no run follows.
     */
    private void onOptionsChosen(final SyncingConfig config, int mode, View v, DialogBuilder.DialogResult result) {
        final int[] selected = result.selected;
        int flags = 0;
        if ((selected != null) && (selected.length > 0)) {
            int n = selected.length;
            for (int i = 0; i < n; i ++) {
                switch (selected[i]) {
                    case 0:
                        flags |= 0x40;
                        break;
                    case 1:
                        flags |= 0x10;
                        break;
                    case 2:
                        flags |= 0x20;
                        break;
                }
            }
        }

        // Copies the config and changes only its state flags on the copy before storing it.
        final SyncingConfig updatedConfig = new SyncingConfig(config);
        updatedConfig.setStateFlags(flags);
        // set and persist sync config;
        lockManager.setConfig(updatedConfig);

        // sync option changed;
        refreshItems();

        // begin sync if options are set;
        if ((mode > 0) && (flags > 0)) {
            // startVerification stamps lastActionTime before it opens this dialog, so a choice
            // confirmed within one second of that is dropped by its throttle.
            startVerification(mode);
        }
    }

    /**
     * Registers the result listener under "syncingDialogResult" before showing SyncTabsFragment.
     * The listener keeps the config and the WebDAV config as they were when the dialog opened, so
     * onSyncingResult can compare old and new.
     */
    public final void showSyncDialog() {
        final SyncingConfig config = lockManager.getConfig();
        final StorageConfig storageConfig = (config == null) ? null : config.getStorageConfig();
        WebDavConfig webDavConfig = (storageConfig instanceof WebDavConfig) ? (WebDavConfig) storageConfig : null;

        // listen for the dialog result;
        requireActivity().getSupportFragmentManager()
                .setFragmentResultListener("syncingDialogResult", SecurityFragment.this,
                        (key, bundle) -> onSyncingResult(webDavConfig, config, key, bundle));

        // show dialog;
        SyncTabsFragment fragment = SyncTabsFragment.newInstance(webDavConfig);
        fragment.show(getChildFragmentManager(), SyncTabsFragment.class.getSimpleName());
    }

    /**
     * When the bundle gives no WebDAV config, nothing is stored; the listener is removed in either
     * case.
     */
    private void onSyncingResult(WebDavConfig webDavConfig, SyncingConfig config, String key, Bundle bundle) {
        final WebDavConfig newWebDavConfig = WebDavConfigBundle.fromBundle(bundle);
        if (newWebDavConfig != null) {
            final boolean needsReset;
            // A new id is needed when there was no WebDAV config before, or when the URL or the
            // user changed. A change that keeps both, such as a new password, keeps the old id.
            if (webDavConfig != null &&
                    ObjectUtils.areEqual(webDavConfig.getUrl(), newWebDavConfig.getUrl()) &&
                    ObjectUtils.areEqual(webDavConfig.getUser(), newWebDavConfig.getUser())) {
                needsReset = false;
            } else {
                needsReset = true;
            }

            final String syncId;
            if (config == null || needsReset) {
                // null config, account or url changed; create config;
                syncId = generateRandomKey();
            } else {
                syncId = config.getConfigId();
            }

            // pick an id that differs from the old one if account or url changed
            String newSyncId = syncId;
            // When a config exists, a reset keeps drawing keys until one differs from the old id.
            // With no config there is nothing to compare against, so the first key is kept.
            if (needsReset && config != null) {
                while (config.getConfigId().equals(newSyncId)) {
                    newSyncId = generateRandomKey();
                }
            }

            // An existing config keeps its flags; a new one starts with 81. The new config is
            // built from scratch, not copied, so only the id, flags and WebDAV settings are set.
            final int flags = (config == null) ? 81 : config.getFlags();
            final SyncingConfig newConfig = new SyncingConfig(newSyncId,
                    1,
                    flags,
                    newWebDavConfig);
            // set and persist sync config;
            lockManager.setConfig(newConfig);

            // sync option changed;
            refreshItems();
        }

        // remove results listener;
        getParentFragmentManager().clearFragmentResultListener("syncingDialogResult");
    }

    /**
     * The three entries map in onModeDialogChoice: 0 confirms and then runs mode 2, 1 confirms and
     * then runs mode 4, 2 runs mode 1 at once.
     */
    public final void showModeDialog() {
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0317)
                .setItems2(new String[] {
                        getString(R.string.str031d),
                        getString(R.string.str031b),
                        getString(R.string.str0318)
                }, (parent, v, position, id) -> onModeDialogChoice(parent, v, position, id))
                .show();
    }

    /**
     * Does nothing without a config. Calls less than a second after the last accepted one are
     * ignored. With no option bits set, it opens the options dialog with the same mode instead,
     * and the run starts after a choice.
     */
    public final void startVerification(int mode) {
        final SyncingConfig config = lockManager.getConfig();
        if (config == null)
            return;
        // For example, a last action at 10_000 ms and now 10_800 ms gives 800, below 1_000, so the
        // call returns without changing lastActionTime.
        if ((System.currentTimeMillis() - lastActionTime) < 1_000) {
            // action throttling;
            return;
        }
        lastActionTime = System.currentTimeMillis();

        // collect items info;
        final int flags = lockManager.getConfig().getStateFlags();
        // No option bits are set, so there is nothing to query yet.
        if (flags == 0) {
            // sync items not set;
            showOptionsDialog(mode);
            return;
        }

        // The SyncSource query runs on an io thread and the result is handled on the main thread.
        // The subscription is tied to getViewLifecycleOwner(), and errors are only logged.
        Single.fromCallable(() -> buildItemsForMode(mode))
                // build items in the background;
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::showItems, Timber::w);
    }

    /**
     * An empty list is reported as success and the rows are rebuilt. Otherwise every element is
     * cast to SyncError and its description goes on its own line, with the last newline trimmed
     * away.
     */
    private void showItems(List items) {
        if (items.isEmpty()) {
            UiMessages.showPopup(requireContext(), getString(R.string.str0315));
            refreshItems();
        } else {
            // show list of errors;
            final StringBuilder b = new StringBuilder();
            for (Object item : items) {
                b.append(((SyncError)item).describe());
                b.append("\n");
            }
            UiMessages.showMessage(requireContext(),
                    getString(R.string.str0316),
                    b.toString().trim());
        }
    }

    /**
     * Modes 1 to 4 pick a SyncSource query, each called with true. Any other mode gives an empty
     * list, which showItems reports as success.
     */
    private List buildItemsForMode(int mode) {
        List items;
        switch (mode) {
            default:
                items = new ArrayList<>();
                break;
            case 1:
                items = lockManager.getDownloadItems(true);
                break;
            case 2:
                items = lockManager.getItems(true);
                break;
            case 3:
                items = lockManager.getUploadItems(true);
                break;
            case 4:
                items = lockManager.getPendingItems(true);
                break;
        }
        return items;
    }

    /**
     * Only positions 0 to 2 exist in showModeDialog; the first two ask for confirmation before
     * running.
     */
    private void onModeDialogChoice(AdapterView p, View v, int position, long id) {
        switch (position) {
            case 0:
                UiMessages.showDialogRes(requireContext(), R.string.str03a6, R.string.str031c,
                        (view, result) -> onQuickLockClicked(view, result));
                break;
            case 1:
                UiMessages.showDialogRes(requireContext(), R.string.str03a6, R.string.str031a,
                        (view, result) -> onOtherLockClicked(view, result));
                break;
            case 2:
                startVerification(1);
                break;
        }
    }

    private void onOtherLockClicked(View v, DialogBuilder.DialogResult result) {
        startVerification(4);
    }

    private void onQuickLockClicked(View v, DialogBuilder.DialogResult result) {
        startVerification(2);
    }

    /**
     * The diff has to be calculated while the adapter still holds the old list. setItems then
     * comes before dispatchUpdatesTo, so the adapter already holds the new rows when the change
     * notifications bind them.
     */
    public final void submitItems(List<Object> newItems) {
        final List<Object> currentItems = adapter.getItems();
        // compare and show;
        DiffCallback callback = new DiffCallback(currentItems, newItems);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }
}
