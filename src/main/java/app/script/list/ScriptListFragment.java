/*
 * Shows the user-script list screen: a master switch row, an optional update-interval row when any
 * script has a download URL, a heading, then one row per script, all rebuilt from the in-memory
 * scripts list by buildItems and pushed through submitItems. Store reads and writes run on the io
 * scheduler and their results are applied on the main thread, bound to the view or fragment
 * lifecycle. Scripts are added from a new editor, a typed URL or a picked file; URL and file text
 * is parsed, checked against already-installed scripts, confirmed in a dialog, saved, and then has
 * its dependencies downloaded. Batch updates re-download enabled scripts with web URLs, guarded by
 * the loading flag.
 */
package app.script.list;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.ObservableSubscribeProxy;

import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.dialog.DialogBuilder;
import app.result.Result;
import app.ui.itemlist.ItemAdapter;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.net.util.UrlResourceLoader;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.ui.util.FragmentUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.StringUtils;
import app.browser.url.UrlHelper;
import app.progress.TopBar;
import app.script.store.ExtendedScriptStore;
import app.net.util.UrlResourceLoader;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.util2.FileChooser;
import app.util2.MenuItemHelper;
import app.util2.FileUtils;
import app.util2.UiThreads;
import app.util2.IntentUtils;
import app.util2.ScriptInstaller;
import app.rx.bind.Observables;
import app.flags.ReaderSettings;
import app.flags.ReaderOptions;
import inject.AppComponent2;
import app.theme.ThemeDrawables;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.viz.gp.R;
import timber.log.Timber;

public class ScriptListFragment extends PlaceholderListFragment {
    /**
     * Argument key for the script to scroll to on first load, and also the key read from the
     * editor result bundles.
     */
    private static final String ARG_SCRIPT_ID = "id";

    private static final String RESULT_EDITOR = "editor_result";
    private static final String RESULT_SCRIPT = "script_result_v2";
    private static final String CATEGORY_SCRIPTS = "scripts";

    /**
     * Holds the header rows and script rows currently on screen; submitItems diffs against its
     * items.
     */
    public ItemAdapter adapter;
    /**
     * Ordered source of truth for the script rows; every change to it is followed by
     * submitItems(buildItems()) so the screen matches.
     */
    public List<ScriptMeta> scripts;
    public ExtendedScriptStore store;
    public ReaderSettings prefs;
    /**
     * Update-all action view from the top bar, shown or hidden by buildItems.
     */
    public View updateAllView;

    /**
     * Created with the fragment itself rather than later in the lifecycle.
     */
    public final FileChooser filePicker = new FileChooser(this);
    /**
     * Becomes true after the first load so the scroll to the requested script happens only once.
     */
    public boolean listLoaded = false;
    /**
     * Set while a batch update runs; updateAll and updateScripts return early while it is true so
     * two batches never overlap.
     */
    public boolean loading;

    /**
     * The id is matched against script ids on the first load to scroll that script into view.
     */
    public static Bundle newArguments(int scriptId) {
        Bundle args = new Bundle();
        args.putInt(ARG_SCRIPT_ID, scriptId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Store and settings are fetched here, before the view exists, so every later callback can
        // use them.
        super.onCreate(savedInstanceState);
        store = AppComponent2.getScriptManager().getScriptStore();
        prefs = AppComponent2.getReaderSettings();
    }

    private void onAddClick(View anchor) {
        showAddOptions(anchor);
    }

    private void onUpdateAllClick(View view) {
        updateAll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Reset each time a view is created, so the list is refilled by loadScripts below.
        scripts = new ArrayList<>();
        adapter = new ItemAdapter(Collections.emptyList());

        // Each row class gets its own binder; the script binder carries check, click and
        // long-click handlers for the script rows.
        var toggleBinder = new CheckableItemAdapter();
        toggleBinder.setClickListener((v, pos, item) -> onToggleEnabled(v, pos, item));
        adapter.register(CheckableItem.class, toggleBinder);

        var headerBinder = new ActionItemAdapter();
        headerBinder.setClickListener((v, pos, item) -> onHeaderClick(v, pos, item));
        adapter.register(ListItem.class, headerBinder);

        var textBinder = new TextItemBinder2();
        adapter.register(TextItem2.class, textBinder);

        var scriptBinder = new ScriptItemBinder();
        scriptBinder.setCheckListener((v, pos, checked, item) ->
                onScriptEnabledChanged(v, pos, checked, item));
        scriptBinder.setClickListener((v, pos, item) -> onItemClick(v, pos, item));
        scriptBinder.setLongClickListener((v, pos, item) -> showItemMenu(v, pos, item));
        adapter.register(FolderListItem.class, scriptBinder);

        recyclerView.setAdapter(adapter);
        loadScripts();
    }

    private void onHeaderClick(View v, int pos, ListItem item) {
        // Only the update-interval row built with id 2 in buildItems reacts to clicks.
        if (item.getId() != 2) {
            return;
        }
        showUpdateIntervalDialog(item, pos);
    }

    @Override
    public void configureHeader(TopBar bar) {
        super.configureHeader(bar);
        MenuItemHelper.setupItem(bar, getString(R.string.str02dd));
        bar.addMenuItem(TopBar.TopBarItem.create(
                        ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328),
                        getString(R.string.str0044)),
                v -> onAddClick(v));
        // The update-all action gets a generated id so its view can be looked up right after and
        // hidden or shown by buildItems.
        int itemId = ViewUtils.loadContainerId();
        bar.addMenuItem(new TopBar.TopBarItem(itemId, 0, null,
                getString(R.string.str03d1)), this::onUpdateAllClick);

        updateAllView = bar.findViewById(itemId);
    }

    private void onToggleEnabled(View v, int pos, CheckableItem item) {
        // Only the master switch row built with id 1 is handled here.
        if (item.getId() != 1) {
            return;
        }
        ReaderOptions opts = prefs.getReadingFlags();
        // The new value is the opposite of the row's checked state; rebuilding then passes it to
        // every script row through FolderListItem.
        opts.setScriptsEnabled(!item.getChecked());
        prefs.setReadingFlags(opts);
        submitItems(buildItems());
    }

    public final void loadScripts() {
        // Reads all script metadata on the io thread and applies it on the main thread, tied to
        // the view lifecycle owner.
        Single.fromCallable(() -> loadAllScripts())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onScriptsLoaded, Timber::e);
    }

    private List loadAllScripts() {
        List<ScriptMeta> all = store.getAllScriptMetas();
        return all;
    }

    private void onScriptsLoaded(List<ScriptMeta> all) {
        // The requested script id is only honoured before the first successful load; 0 means no
        // scroll target.
        int restoreId = 0;
        if (!listLoaded && getArguments() != null) {
            restoreId = getArguments().getInt(ARG_SCRIPT_ID, 0);
        }
        int restorePos = -1;
        int size = all.size();
        for (int i = 0; i < size; i++) {
            ScriptMeta meta = all.get(i);
            // Each entry's auto-update flag is set from the store's enabled state before it is
            // shown; onItemClick later branches on it.
            meta.setAutoUpdate(store.isScriptEnabled(meta.getId()));
            if (meta.getId() == restoreId) {
                restorePos = i;
            }
        }
        scripts.clear();
        scripts.addAll(all);
        List<Object> items = buildItems();
        submitItems(items);

        // Example: with the switch, interval and heading rows the first script row is at 3, so a
        // script at restorePos 2 scrolls to 5.
        if (restorePos >= 0) {
            // Script rows follow the header rows, so skip those first
            int index = 0;
            while (index < items.size()) {
                if (items.get(index) instanceof FolderListItem) {
                    break;
                }
                index++;
            }
            recyclerView.scrollToPosition(index + restorePos);
        }
        listLoaded = true;
    }

    public final List<Object> buildItems() {
        // With no scripts the whole list, header rows included, is empty so submitItems shows the
        // placeholder instead.
        if (scripts.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> items = new ArrayList<>();
        boolean hasUrlScript = false;
        // Stops at the first script with a non-null download URL.
        for (ScriptMeta meta : scripts) {
            if (meta.getDownloadUrl() != null) {
                hasUrlScript = true;
                break;
            }
        }
        // The master flag is read once and used for both the switch row and every script row.
        boolean enabled = prefs.getReadingFlags().isScriptsEnabled();
        items.add(new CheckableItem(1,
                getString(R.string.str012e), enabled));
        // The update-all action is only shown when some script has an update URL
        updateAllView.setVisibility(hasUrlScript ? View.VISIBLE : View.GONE);
        if (hasUrlScript) {
            items.add(new ListItem(2,
                    getString(R.string.str03d3),
                    ThemeUtils.getStringArrayItem(requireContext(),
                            R.array.array0009,
                            getUpdateIntervalIndex())
            ));
        }
        items.add(new TextItem2(getString(R.string.str02dd)));
        for (ScriptMeta meta : scripts) {
            items.add(new FolderListItem(meta, enabled));
        }
        return items;
    }

    /**
     * Returns the position of the largest day threshold not above the stored value in
     * milliseconds; a stored 3 days (259,200,000 ms) gives index 2, and anything below one day,
     * including negatives, gives 0.
     */
    public final int getUpdateIntervalIndex() {
        long last = prefs.getLongSetting(CATEGORY_SCRIPTS);
        // Entries are days; multiplied by 86,400,000 ms a day the largest, 15 days, is
        // 1,296,000,000 and still fits in an int.
        int[] intervals = new int[]{0, 1, 3, 7, 15};
        int index = 0;
        for (int i = 0; i < intervals.length; i++) {
            if (last >= intervals[i] * 24 * 60 * 60 * 1000) {
                index = i;
            }
        }
        return index;
    }

    /**
     * The dialog preselects the current interval using the same index lookup as the row text.
     */
    public final void showUpdateIntervalDialog(ListItem anchor, int pos) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str03d3)
                .setSingleChoiceItems(R.array.array0009,
                        getUpdateIntervalIndex(),
                        (p, v, idx, id) -> setUpdateInterval(p, v, idx, id))
                .show();
    }

    /**
     * pos indexes the five-entry day table directly; pos 3 stores 7 × 86,400,000 = 604,800,000 ms,
     * then the list is rebuilt so the interval row shows the new choice.
     */
    private void setUpdateInterval(AdapterView parent, View view, int pos, long id) {
        int[] intervals = new int[]{0, 1, 3, 7, 15};
        prefs.setLongSetting(CATEGORY_SCRIPTS, intervals[pos] * 24 * 60 * 60 * 1000);
        submitItems(buildItems());
    }

    /**
     * Keeps three copies in step: the entry in scripts, the row's own meta and the store; the list
     * is not rebuilt here.
     */
    private void onScriptEnabledChanged(View v, int pos, boolean enabled, FolderListItem item) {
        int index = indexOfScript(item.getScript().getId());
        if (index >= 0) {
            scripts.get(index).setEnabled(enabled);
        }
        item.getScript().setEnabled(enabled);
        store.setScriptEnabled(item.getScript().getId(), enabled);
    }

    private void onItemClick(View v, int pos, FolderListItem item) {
        // Scripts whose auto-update flag is set ask for confirmation and are re-downloaded from
        // their URL; others open the editor.
        if (item.getScript().isAutoUpdate()) {
            DialogBuilder.create(requireContext())
                    .setTitle(item.getScript().getName())
                    .setMessage(getString(R.string.str0295))
                    .setPositiveButton(android.R.string.ok,
                            (dialog, button) -> reinstallScript(item, dialog, button))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        editScript(item.getScript());
    }

    public final void showAddOptions(View anchor) {
        DialogBuilder.create(requireContext())
                .setItems(new String[]{
                                getString(R.string.str0044),
                                getString(R.string.str01b1),
                                getString(R.string.str01b0)
                        },
                        (p, v, idx, id) -> onAddOptionSelected(p, v, idx, id))
                .showAsDropDown(anchor);
    }

    private void onAddOptionSelected(AdapterView parent, View view, int position, long id) {
        // Positions follow the order of the three entries in showAddOptions; -1 asks the editor
        // for a new script.
        switch (position) {
            case 0:
                openNewEditor(-1);
                break;
            case 1:
                showUrlDialog();
                break;
            case 2:
                pickFile();
                break;
        }
    }

    /**
     * Reloads the script from the store and places it in the list: a script not yet listed goes to
     * the top and the list scrolls there, a listed one is replaced in place. Unknown ids are
     * ignored.
     */
    public final void selectScript(int scriptId) {
        ScriptMeta meta = store.getScriptMeta(scriptId);
        if (meta == null) {
            return;
        }
        meta.setAutoUpdate(store.isScriptEnabled(scriptId));
        int index = indexOfScript(scriptId);
        if (index < 0) {
            scripts.add(0, meta);
            submitItems(buildItems());
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        } else {
            scripts.set(index, meta);
            submitItems(buildItems());
        }
        // Dependency download runs off the main thread after the list has been updated.
        UiThreads.runInBackground(() -> refreshStoreEntry(scriptId));
    }

    private void refreshStoreEntry(int scriptId) {
        store.downloadDependencies(store.getSettingValue(scriptId));
    }

    public final void pickFile() {
        filePicker.pick(new String[]{"text/plain", "application/javascript"},
                this::importFromUri);
    }

    private void importFromUri(Uri uri) {
        // A null uri, when no file comes back from the picker, is ignored.
        if (uri == null) {
            return;
        }
        importScript(FileUtils.openInputStream2(requireContext(), uri));
    }

    public final void showUrlDialog() {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str01b1)
                .addEditText("", getString(R.string.str0196), 1)
                .setPositiveButton(android.R.string.ok,
                        (dialog, result) -> onUrlEntered(dialog, result))
                .show();
    }

    private void onUrlEntered(View dialog, DialogBuilder.DialogResult result) {
        // Only the first edit field is used; the text is trimmed and must pass the web URL check
        // or a toast is shown instead.
        if (result.edit == null || result.edit.length < 1) {
            return;
        }
        String url = result.edit[0].trim();
        if (!UrlHelper.instance.isWebUrl(url)) {
            UiMessages.showToastRes(requireContext(), R.string.a05);
            return;
        }
        installFromUrl(url);
    }

    private boolean showItemMenu(View anchor, int pos, FolderListItem item) {
        ScriptMeta meta = item.getScript();
        DialogBuilder sheet = DialogBuilder.create(anchor.getContext());
        // Entries keep fixed ids 1 to 5 even when the optional entries 2 and 3 are left out, so
        // onItemMenuSelected dispatches by id and hidden entries do not shift the others.
        List<DialogBuilder.ListItem> items = new ArrayList<>();
        items.add(new DialogBuilder.ListItem(1, getString(R.string.str0018)));
        if (meta.getDownloadUrl() != null && !meta.getDownloadUrl().isEmpty()) {
            items.add(new DialogBuilder.ListItem(2, getString(R.string.str03d1)));
        }
        if (meta.getHomepageUrl() != null && !meta.getHomepageUrl().isEmpty()) {
            items.add(new DialogBuilder.ListItem(3, getString(R.string.str019b)));
        }
        items.add(new DialogBuilder.ListItem(4, getString(R.string.str000e)));
        items.add(new DialogBuilder.ListItem(5, getString(R.string.str0013)));
        sheet.setListItems(items,
                (parent, view, itemPos, id) ->
                        onItemMenuSelected(meta, pos, parent, view, itemPos, id));
        sheet.showAsDropDown(anchor);
        return true;
    }

    /**
     * Branches on the entry id, not itemPos, for the reason above; pos is passed on so delete
     * knows the row.
     */
    private void onItemMenuSelected(ScriptMeta meta, int pos, AdapterView parent, View view, int itemPos, long id) {
        if (id == 1) {
            editScript(meta);
        } else if (id == 2) {
            updateScript(meta);
        } else if (id == 3) {
            openHomepage(meta);
        } else if (id == 4) {
            UiMessages.copyWithMessageRes(requireContext(), meta.getDownloadUrl(), R.string.str03aa);
        } else if (id == 5) {
            confirmDelete(pos, meta);
        }
    }

    public final void editScript(ScriptMeta meta) {
        if (meta == null) {
            return;
        }
        openEditor(meta.getId());
    }

    public final void updateScript(ScriptMeta meta) {
        String url = meta.getDownloadUrl();
        // Scripts without a download URL are ignored.
        if (url != null && !url.isEmpty()) {
            downloadScript(url, meta.getId());
        }
    }

    public final void updateAll() {
        // Picks enabled scripts whose download URL passes the web URL check; nothing happens if
        // none qualify or a batch is already running.
        if (loading) {
            return;
        }
        List<ScriptMeta> selected = new ArrayList<>();
        for (ScriptMeta meta : scripts) {
            if (meta.isEnabled() && UrlHelper.instance.isWebUrl(meta.getDownloadUrl())) {
                selected.add(meta);
            }
        }
        if (selected.size() <= 0) {
            return;
        }
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitle(R.string.str03d1);
        // One script gets a plain message; several get a choice list whose ids are positions in
        // selected.
        if (selected.size() == 1) {
            builder.setMessage(getString(R.string.str0294, selected.get(0).getName()));
        } else {
            String[] names = new String[selected.size()];
            int[] ids = new int[selected.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = selected.get(i).getName();
                ids[i] = i;
            }
            builder.setChoiceItems(names, ids);
        }
        builder.setPositiveButton(android.R.string.ok,
                (dialog, result) -> onUpdateSelected(selected, dialog, result));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void onUpdateSelected(List<ScriptMeta> list, View dialog, DialogBuilder.DialogResult result) {
        // In the single-script case the dialog has no choices, so the script is updated directly;
        // otherwise the checked positions are mapped back into list.
        if (list.size() == 1) {
            updateScripts(list);
            return;
        }
        int[] checked = result.selected;
        if (checked != null && checked.length > 0) {
            List<ScriptMeta> picked = new ArrayList<>();
            for (int index : checked) {
                picked.add(list.get(index));
            }
            updateScripts(picked);
        }
    }

    public final void updateScripts(List<ScriptMeta> list) {
        // loading is set here and cleared in onLoadFinished when the stream completes.
        if (loading || list == null || list.size() <= 0) {
            return;
        }
        loading = true;
        UiMessages.showToastRes(requireContext(), R.string.str03d8);
        Observable load;
        if (list.size() == 1) {
            load = readScriptObservable(list.get(0));
        } else {
            // flatMap lets each download run on its own io subscription, so results can arrive in
            // any order.
            load = Observable.fromIterable(list).flatMap(meta -> readScriptObservable(meta));
        }
        ((ObservableSubscribeProxy) load
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(
                        Observables.fromLiveData(this)))
                .subscribe((Consumer<Result>) result -> onScriptLoaded(result),
                        (Consumer<Throwable>) Timber::e,
                        () -> onLoadFinished());
    }

    /**
     * The URL, enabled state and id are captured up front so the background work does not read
     * meta later.
     */
    public final Observable<Result<ScriptMeta>> readScriptObservable(ScriptMeta meta) {
        String url = meta.getDownloadUrl();
        boolean enabled = meta.isEnabled();
        int scriptId = meta.getId();
        return Observable.fromCallable(() -> Result.of(UrlResourceLoader.fetchText(url)))
                .map(result -> buildDownloadedScript(url, enabled, scriptId, result))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returns an empty result when the fetch is empty, parsing fails or saving yields no id;
     * otherwise saves the parsed bundle with the old enabled state, updating when scriptId is
     * positive and adding otherwise.
     */
    private Result<ScriptMeta> buildDownloadedScript(String url, boolean enabled, int scriptId,
                                         Result fetched) {
        if (!fetched.isPresent()) {
            return Result.of(null);
        }
        ScriptBundle bundle = ScriptBundle.parse((String) fetched.get(), url);
        if (bundle == null) {
            return Result.of(null);
        }
        bundle.setEnabled(enabled);
        int id;
        if (scriptId > 0) {
            boolean saved = store.updateScript(scriptId, bundle);
            // A failed update maps to id 0 so the check below treats it like a failed add.
            id = saved ? scriptId : 0;
        } else {
            id = store.addScript(bundle);
        }
        if (id <= 0) {
            return Result.of(null);
        }
        ScriptMeta saved = store.getScriptMeta(id);
        if (saved != null) {
            // The auto-update flag is rederived from the store, as in onScriptsLoaded.
            saved.setAutoUpdate(store.isScriptEnabled(id));
        }
        return Result.of(saved);
    }

    private void onScriptLoaded(Result result) {
        // Empty results from failed downloads are skipped; the rest replace their listed entry or
        // go to the top.
        if (!result.isPresent()) {
            return;
        }
        ScriptMeta meta = (ScriptMeta) result.get();
        int index = indexOfScript(meta.getId());
        if (index < 0) {
            scripts.add(0, meta);
        } else {
            scripts.set(index, meta);
        }
        submitItems(buildItems());
    }

    /**
     * Runs on completion: shows a toast, calls store.hasScripts in the background and lets a new
     * batch start.
     */
    private void onLoadFinished() {
        UiMessages.showToastRes(requireContext(), R.string.str03d9);
        UiThreads.runInBackground(() -> commitChanges());
        loading = false;
    }

    private void commitChanges() {
        store.hasScripts();
    }

    public final void confirmDelete(int pos, ScriptMeta meta) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0013)
                .setMessage(getString(R.string.str00e4, meta.getName()))
                .setPositiveButton(android.R.string.ok,
                        (dialog, result) -> deleteScript(meta, dialog, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void deleteScript(ScriptMeta meta, View dialog, DialogBuilder.DialogResult result) {
        // The store delete runs in the background while the row is removed at once without waiting
        // for it.
        UiThreads.runInBackground(() -> removeFromStore(meta));
        int index = indexOfScript(meta.getId());
        if (index >= 0) {
            scripts.remove(index);
            submitItems(buildItems());
        }
    }

    private void removeFromStore(ScriptMeta meta) {
        store.deleteScript(meta.getId());
        store.hasScripts();
    }

    public final void openHomepage(ScriptMeta meta) {
        String url = meta.getHomepageUrl();
        if (url != null && !url.isEmpty()) {
            IntentUtils.openUrl(requireContext(), url);
        }
    }

    /**
     * Re-downloads from the script's current URL with its id, so the confirmed install updates the
     * existing script.
     */
    private void reinstallScript(FolderListItem item, View dialog, DialogBuilder.DialogResult result) {
        downloadScript(item.getScript().getDownloadUrl(), item.getScript().getId());
    }

    public final void importScript(InputStream stream) {
        UiMessages.showToast(requireContext(), getString(R.string.str03b3));
        // Reads the header part of the stream, parses it, and shows the install dialog with any
        // matching installed script.
        readScriptHeader(stream)
                .flatMap(text -> loadScriptFromText(text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(pair -> onScriptParsed(pair),
                        Timber::w);
    }

    private MaybeSource<Pair<ScriptBundle, ScriptMeta>> loadScriptFromText(String text) {
        return loadScriptObservable(text, null, 0);
    }

    private void onScriptParsed(Pair parsed) {
        showScriptDialog((ScriptBundle) parsed.first, (ScriptMeta) parsed.second);
    }

    public final void installFromUrl(String url) {
        // Id 0 means no known script, so loadScriptObservable looks up an existing one by the
        // bundle's script id.
        downloadScript(url, 0);
    }

    /**
     * Fetches the text, parses it and shows the install dialog; a positive scriptId ties the
     * result to that stored script.
     */
    public final void downloadScript(String url, int scriptId) {
        UiMessages.showToast(requireContext(), getString(R.string.str03b3));
        readScriptText(url)
                .flatMap(text -> loadScriptFromSource(url, scriptId, text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(pair -> onUrlScriptParsed(pair),
                        Timber::w);
    }

    private MaybeSource<Pair<ScriptBundle, ScriptMeta>> loadScriptFromSource(String url, int scriptId, String text) {
        return loadScriptObservable(text, url, scriptId);
    }

    private void onUrlScriptParsed(Pair parsed) {
        showScriptDialog((ScriptBundle) parsed.first, (ScriptMeta) parsed.second);
    }

    public final void showScriptDialog(ScriptBundle bundle, ScriptMeta existing) {
        // A null bundle comes from the null pair made when parsing fails, and only shows a toast.
        if (bundle == null) {
            UiMessages.showToastRes(requireContext(), R.string.str03ae);
            return;
        }
        DialogBuilder builder = ScriptInstaller.buildInstallDialog(requireContext(), bundle, existing);
        // The installer may return no dialog, in which case nothing is installed.
        if (builder == null) {
            return;
        }
        boolean hasExisting = existing != null;
        builder.setPositiveButton(android.R.string.ok,
                (dialog, result) -> onInstallConfirmed(bundle,
                        hasExisting, existing, dialog, result));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void onInstallConfirmed(ScriptBundle bundle, boolean hasExisting, ScriptMeta existing,
                                    View dialog, DialogBuilder.DialogResult result) {
        // With an existing script the bundle replaces it by id; otherwise it is added as new.
        int scriptId = hasExisting ? existing.getId() : 0;
        installScript(bundle, scriptId);
    }

    public final void installScript(ScriptBundle bundle, int scriptId) {
        // Key and name are read on the main thread before the save runs on the io thread.
        String key = bundle.getScriptId();
        String name = bundle.getMeta().getName();
        Single.fromCallable(() -> resolveScript(scriptId, bundle))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(result -> onScriptSaved(name, key, result),
                        Timber::e);
    }

    /**
     * Saves like buildDownloadedScript but keeps the enabled state from the bundle; a non-positive
     * id gives an empty Result.
     */
    private Result resolveScript(int scriptId, ScriptBundle bundle) {
        int id;
        if (scriptId > 0) {
            boolean saved = store.updateScript(scriptId, bundle);
            id = saved ? scriptId : 0;
        } else {
            id = store.addScript(bundle);
        }
        ScriptMeta meta = id > 0 ? store.getScriptMeta(id) : null;
        return Result.of(meta);
    }

    private void onScriptSaved(String name, String key, Result result) {
        // On success the saved script is selected in the list and its dependencies are fetched;
        // otherwise a failure toast names the script.
        if (result.isPresent()) {
            UiMessages.showToast(requireContext(), getString(R.string.str03b0, name));
            selectScript(((ScriptMeta) result.get()).getId());
            checkDependencies(key, name);
        } else {
            UiMessages.showToast(requireContext(), getString(R.string.str03af, name));
        }
    }

    public final void checkDependencies(String key, String name) {
        // Scripts with an empty key have no dependencies to fetch.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        Single.fromCallable(() -> downloadDependencies(name, key))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(ok -> onDependenciesDownloaded(name, key, ok),
                        Timber::w);
    }

    private Boolean downloadDependencies(String name, String key) {
        Timber.d("download dependencies for %s", name);
        return store.downloadDependencies(key);
    }

    private void onDependenciesDownloaded(String name, String key, Boolean ok) {
        Timber.d("download dependencies for %s, result: %s", name, ok);
        // On failure a popup offers an action that opens the detail screen for the key.
        if (!ok) {
            UiMessages.showPopupWithAction(requireContext(), getString(R.string.str03ad, name),
                    getString(R.string.a0o),
                    v -> openDetail(key, v));
        }
    }

    private void openDetail(String key, View anchor) {
        // The fully qualified name is needed because that class shares its simple name with this
        // one.
        Bundle args = app.filter.tags.ScriptListFragment.newScriptArgs(key, true);
        FragmentUtils.replaceWithArgs(this, app.filter.tags.ScriptListFragment.class, args);
    }

    public final void openNewEditor(int scriptId) {
        // The result listener is registered before navigating so the editor's result reaches
        // onScriptResult.
        getParentFragmentManager().setFragmentResultListener(RESULT_SCRIPT, this, (key, result) -> onScriptResult(key, result));
        Bundle args = ScriptEditorFragment.newArguments(scriptId);
        FragmentUtils.replaceWithArgs(this, ScriptEditorFragment.class, args);
    }

    public final void openEditor(int scriptId) {
        // Only positive ids, which name stored scripts, open the editor.
        if (scriptId <= 0) {
            return;
        }
        getParentFragmentManager().setFragmentResultListener(RESULT_EDITOR, this, (key, result) -> onEditorResult(key, result));
        Bundle args = app.filter.tags.ScriptListFragment.newIdArgs(scriptId);
        FragmentUtils.replaceWithArgs(this, app.filter.tags.ScriptListFragment.class, args);
    }

    private void onScriptResult(String key, Bundle result) {
        // Selects the script the editor returns, then removes the listener so it only handles this
        // one result.
        if (result != null && result.containsKey(ARG_SCRIPT_ID)) {
            selectScript(result.getInt(ARG_SCRIPT_ID));
        }
        getParentFragmentManager().clearFragmentResultListener(RESULT_SCRIPT);
    }

    private void onEditorResult(String key, Bundle result) {
        if (result != null && result.containsKey(ARG_SCRIPT_ID)) {
            selectScript(result.getInt(ARG_SCRIPT_ID));
        }
        getParentFragmentManager().clearFragmentResultListener(RESULT_EDITOR);
    }

    /**
     * Linear scan over scripts; returns -1 when no entry has the id.
     */
    public final int indexOfScript(int id) {
        int count = scripts.size();
        for (int i = 0; i < count; i++) {
            if (scripts.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public final void submitItems(List<Object> items) {
        // The diff is taken against the adapter's old items before they are swapped, then
        // dispatched so rows animate from old to new positions.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new SortOrder(adapter.getItems(),
                items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
        // An empty item list, which buildItems returns for no scripts, shows the placeholder.
        setShowPlaceholder(items.isEmpty());
    }

    public final Maybe<String> readScriptText(String url) {
        // A null fetch result makes the Maybe complete empty, so no dialog follows.
        return Maybe.fromCallable(() -> UrlResourceLoader.fetchText(url));
    }

    public final Maybe<String> readScriptHeader(InputStream stream) {
        // A null stream returns null, which completes the Maybe empty. The stream is closed in the
        // finally block on every path.
        return Maybe.fromCallable(() -> {
            if (stream == null) {
                return null;
            }
            StringBuilder headerBuilder = new StringBuilder();
            boolean hasHeader = false;
            int lineCount = 0;
            // The text is kept only if a UserScript header starts within the first 32 lines
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lineCount++;
                        if (!hasHeader && line.startsWith("// ==UserScript==")) {
                            hasHeader = true;
                        }
                        // Once the header is found every later line is kept to the end of the
                        // stream; before that only the first 32 lines are kept.
                        if (hasHeader || lineCount <= 32) {
                            headerBuilder.append(line).append("\n");
                        } else {
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // The reader is closed before the error is rethrown; the outer catch then logs
                    // it and the partial text is still returned if a header was found.
                    try {
                        reader.close();
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                UrlResourceLoader.closeQuietly(stream);
            }
            // Without a header the text is dropped and an empty string goes on to parsing.
            return hasHeader ? headerBuilder.toString() : "";
        });
    }

    public final Maybe<Pair<ScriptBundle, ScriptMeta>> loadScriptObservable(String text, String url, int scriptId) {
        return Maybe.fromCallable(() -> {
            ScriptBundle bundle = ScriptBundle.parse(text, url);
            if (bundle == null) {
                // A failed parse yields a pair of nulls so showScriptDialog shows its error toast.
                return new Pair<>(null, null);
            }
            // A positive scriptId looks up that stored script; otherwise the match is by the
            // script id string parsed from the bundle.
            ScriptMeta existing = scriptId > 0 ? store.getScriptMeta(scriptId)
                    : store.getScriptByScriptId(bundle.getScriptId());
            return new Pair<>(bundle, existing);
        });
    }
}
