/*
 * Shows and edits one script's filter settings as a single scrolling list. The list holds a header
 * with name, version and run-at level, the include and exclude tag options each followed by an add
 * row, two groups of path entries, and action rows at the end. The script is chosen by id or path
 * from the arguments and loaded through TagFilterViewModel. Each change event from the view model
 * rebuilds the whole list and applies only the differences with RowDiffCallback. Clicks open
 * dialogs whose confirm handlers call back into the view model.
 */
package app.filter.tags;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui2.FileViewerFragment;
import app.ui.fragment.PlaceholderListFragment;
import app.rx.bind.Observables;
import app.util2.MenuItemHelper;
import app.util2.SizeFormatter;
import app.util2.TimeFormat;
import inject.AppComponent2;
import app.script.list.ScriptEditorFragment;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.script.model.ScriptMeta;
import app.download.util.DownloadUtils;
import app.ui.itemlist.ItemAdapter;
import app.cache.BundleBuilder;
import app.dialog.DialogBuilder;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.progress.TopBar;
import app.ui.util.FragmentUtils;
import app.ui.util.StringUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;
import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScriptListFragment extends PlaceholderListFragment {
    /**
     * Created in onViewCreated; buildItems, updateList and the scroll helpers assume it exists.
     */
    public ItemAdapter adapter;
    public TagFilterViewModel viewModel;
    /**
     * Set on the first refresh so the dependency auto-scroll happens only once, not on every later
     * change.
     */
    public boolean scrolled = false;
    /**
     * Read from the view_dependencies argument; when true, the first load scrolls to the first
     * path entry not marked as a file.
     */
    public boolean showDependencies = false;

    /**
     * Arguments that open the screen by script id; onViewCreated reads the id with -1 meaning
     * absent.
     */
    public static Bundle newIdArgs(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        return args;
    }

    public static Bundle newScriptArgs(String path, boolean showDependencies) {
        Bundle args = new Bundle();
        args.putString("script_id", path);
        // The flag is written only when true; a missing key reads back as false.
        if (showDependencies) {
            args.putBoolean("view_dependencies", true);
        }
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the view model outlives view recreation while the fragment
        // lives.
        viewModel = new ViewModelProvider(this, AppComponent2.getViewModelFactory()).get(TagFilterViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int id = getArguments() == null ? -1 : getArguments().getInt("id", -1);
        String path = getArguments() == null ? null : getArguments().getString("script_id", null);
        // With neither an id nor a path there is nothing to load, so no adapter is set and no
        // observer is attached.
        if (id == -1 && StringUtils.isEmpty(path)) {
            return;
        }
        this.showDependencies = getArguments() != null && getArguments().getBoolean("view_dependencies", false);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ItemAdapter(Collections.emptyList());
        {
            ItemBinder adapter2 = new ActionItemAdapter();
            adapter2.setClickListener((ItemClickListener<ListItem>) this::onActionClick);
            adapter.register(ListItem.class, adapter2);
        }
        {
            ItemBinder adapter2 = new TextItemBinder();
            adapter2.setClickListener((ItemClickListener<TextItem>) this::onAddUrlClick);
            adapter.register(TextItem.class, adapter2);
        }
        {
            ItemBinder adapter2 = new TagOptionAdapter();
            adapter2.setClickListener((ItemClickListener<TagOption>) this::onScriptItemClick);
            adapter.register(TagOption.class, adapter2);
        }
        {
            TextItemBinder2 adapter2 = new TextItemBinder2();
            adapter.register(TextItem2.class, adapter2);
        }
        {
            ItemBinder adapter2 = new PathEntryAdapter();
            adapter2.setClickListener((ItemClickListener<PathEntry>) this::onFileItemClick);
            adapter.register(PathEntry.class, adapter2);
        }
        recyclerView.setAdapter(adapter);

        // Each change event from the view model rebuilds the list through refreshAndAutoScroll.
        viewModel.getChanges().observe(getViewLifecycleOwner(), this::onScriptsLoaded);

        // A path takes precedence over an id when both arguments are present.
        if (path != null) {
            viewModel.resolvePath(path);
        } else {
            viewModel.load(id);
        }
    }

    private void onScriptsLoaded(Void unused) {
        refreshAndAutoScroll();
    }

    private void onActionClick(View view, int index, ListItem item) {
        // These ids match the ListItem rows built in buildItems: 5 is the header, 3 is run-at, and
        // 4 and 6 are the two action rows at the end.
        int itemId = item.getId();
        if (itemId == 3) {
            showRunAtDialog();
        } else if (itemId == 4) {
            openResults();
        } else if (itemId == 6) {
            showResetDialog();
        } else if (itemId == 5) {
            showScriptInfo();
        }
    }

    private void onAddUrlClick(View view, int index, TextItem item) {
        // 1 is the add row after the include options and 2 is the one after the exclude options,
        // as set in buildItems.
        int itemId = item.getId();
        if (itemId == 1) {
            showAddUrlDialog(true);
        } else if (itemId == 2) {
            showAddUrlDialog(false);
        }
    }

    private void onScriptItemClick(View v, int index, TagOption model) {
        showScriptDialog(model);
    }

    private void onFileItemClick(View v, int index, PathEntry model) {
        showFileInfo(model, index);
    }

    /**
     * Rebuilds the full row list from the view model on each change. Header rows appear only when
     * a category is loaded. The include and exclude sections and their add rows always appear, and
     * the two path groups appear only when non-empty.
     */
    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<>();

        ScriptMeta script = viewModel.getCategory();
        if (script != null) {
            items.add(new ListItem(5, script.getName(), script.getVersion()));

            // The level wins; if it has no label (0 or an unknown value), the label falls back to
            // the current count, wrapped in str00db, or str00dc when that too is unlabelled. For
            // example, level 0 with current count 4 gives str00db formatted with "document-idle".
            String runAt = describeRunAt(viewModel.getLevel());
            if (runAt.isEmpty()) {
                runAt = describeRunAt(viewModel.getCurrentCount());
                runAt = runAt.isEmpty() ? getString(R.string.str00dc) : getString(R.string.str00db, runAt);
            }
            items.add(new ListItem(3, getString(R.string.str02aa), runAt));
        }

        List<TagOption> selectedIncludes = viewModel.getSelectedOptions();
        items.add(new TextItem2(getString(R.string.str01ec)));
        if (selectedIncludes != null && !selectedIncludes.isEmpty()) {
            items.addAll(selectedIncludes);
        }
        items.add(new TextItem(1, getString(R.string.str0042), ThemeDrawables.getIcon(getContext(), R.drawable.draw001e, R.string.str0328)));

        List<TagOption> selectedExcludes = viewModel.getOptions();
        items.add(new TextItem2(getString(R.string.str0144)));
        if (selectedExcludes != null && !selectedExcludes.isEmpty()) {
            items.addAll(selectedExcludes);
        }
        items.add(new TextItem(2, getString(R.string.str0040), ThemeDrawables.getIcon(getContext(), R.drawable.draw001e, R.string.str0328)));

        List<PathEntry> files = viewModel.getEntries();
        if (!files.isEmpty()) {
            items.add(new TextItem2(getString(R.string.str029a)));
            items.addAll(files);
        }

        List<PathEntry> folders = viewModel.getExtraEntries();
        if (!folders.isEmpty()) {
            items.add(new TextItem2(getString(R.string.str02a3)));
            items.addAll(folders);
        }

        items.add(new TextItem2(getString(R.string.str02d8)));
        items.add(new ListItem(4, getString(R.string.str0126)));
        items.add(new ListItem(6, getString(R.string.str002d)));
        return items;
    }

    public final void updateList(List<Object> items) {
        // The diff is computed against the adapter's current list before it is replaced, and
        // dispatched after setItems so rebound rows already read the new list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new RowDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    private void scrollToPosition(int index) {
        ViewUtils.scrollToPositionAndHighlight(recyclerView, index);
    }

    /**
     * Finds the first PathEntry whose name equals path, rebinds it, then scrolls to and highlights it. Nothing happens if
     * none matches.
     */
    public final void scrollToScript(String path) {
        List<?> items = adapter.getItems();

        int numleft = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i) instanceof PathEntry && path.equals(((PathEntry) items.get(i)).getName())) {
                numleft = i;
                break;
            }
        }
        if (numleft == -1) {
            return;
        }

        adapter.notifyItemChanged(numleft);
        scrollToPosition(numleft);
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str0018);
    }

    public final void showScriptDialog(TagOption script) {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setTitle2(R.string.str0018);
        // User-added options get an editable field prefilled with the name and a hint chosen by
        // whether the option is selected; other options only show the name as text.
        if (script.isUser()) {
            builder.addEditText(script.getName(), getString(script.isSelected() ? R.string.str01eb : R.string.str0141), InputType.TYPE_CLASS_TEXT);
        } else {
            builder.setMessage(script.getName());
        }
        // Delete is offered for every option; only user options get a save button, which renames.
        builder.setNegativeButton(R.string.str0013, v -> onDeleteClick(script, v));
        if (script.isUser()) {
            builder.setNeutralButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, (v, result) -> onSaveNameConfirmed(script, v, result));
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    public final void showScriptInfo() {
        List<Pair<String, String>> info = new ArrayList<>();

        ScriptMeta folder = viewModel.getCategory();
        // Assumes a category is loaded; the header row that opens this dialog is only built when
        // one is.
        info.add(Pair.create(getString(R.string.str01b8), folder.getName()));
        info.add(Pair.create(getString(R.string.str01bd), folder.getVersion()));
        if (!TextUtils.isEmpty(folder.getHomepageUrl())) {
            info.add(Pair.create(getString(R.string.str01b7), folder.getHomepageUrl()));
        }
        if (!TextUtils.isEmpty(folder.getSupportUrl())) {
            info.add(Pair.create(getString(R.string.str01ba), folder.getSupportUrl()));
        }
        if (!TextUtils.isEmpty(folder.getDownloadUrl())) {
            info.add(Pair.create(getString(R.string.str01b5), folder.getDownloadUrl()));
        }
        info.add(Pair.create(getString(R.string.str01bb), TimeFormat.formatTimeAgo(getContext(), folder.getLastUpdatedAt())));
        info.add(Pair.create(getString(R.string.str01b4), TimeFormat.formatTimeAgo(getContext(), folder.getCreatedAt())));

        // A count of zero is left out of the dialog rather than shown as a size.
        if (viewModel.getCount() != 0) {
            int size = viewModel.getCount();
            info.add(Pair.create(getString(R.string.str01b9), SizeFormatter.format(size)));
        }

        DialogBuilder b = DialogBuilder.create(getContext());
        b.setTitle2(R.string.str02b8);
        b.setMessage(StringUtils.toHtml(info));
        b.setPositiveButton(android.R.string.ok, null);
        b.show();
    }

    public final void showFileInfo(PathEntry model, int position) {
        List<Pair<String, String>> info = new ArrayList<>();
        info.add(Pair.create(getString(R.string.str01bc), model.getName()));

        boolean exists = false;
        // An entry without a path skips the file checks and falls through to the plain info dialog
        // showing only its name.
        if (model.getPath() != null && !model.getPath().isEmpty()) {
            File file = new File(model.getPath());
            if (file.exists()) {
                info.add(Pair.create(getString(R.string.str01b6), file.getAbsolutePath()));
                info.add(Pair.create(getString(R.string.str01bb), TimeFormat.formatTimeAgo(getContext(), file.lastModified())));
                info.add(Pair.create(getString(R.string.str01b9), SizeFormatter.format(file.length())));
                exists = true;
            } else {
                // The stale file flag is cleared and only this row is rebound, so the list shows
                // the missing file before the dialog opens.
                if (model.isFile()) {
                    model.setFile(false);
                    adapter.notifyItemChanged(position);
                }
                // Offers a retry that rechecks the name through validateScript, and a negative
                // button that copies the name with a message.
                DialogBuilder.create(getContext())
                        .setTitle2(R.string.str02a0)
                        .setMessage(R.string.str029f)
                        .setPositiveButton(R.string.str0016, (v, result) -> onRetryConfirmed(model, v, result))
                        .setNeutralButton(android.R.string.cancel, null)
                        .setNegativeButton(R.string.str000e, v -> onFileMissingAction(model, v))
                        .show();
                // Returning here keeps the plain info dialog below from opening as well.
                return;
            }
        }
        // Reaching here means the file exists or the entry has no path; in both cases the entry is
        // marked as a file and its row is rebound if that flag changes.
        if (!model.isFile()) {
            model.setFile(true);
            adapter.notifyItemChanged(position);
        }

        DialogBuilder b = DialogBuilder.create(getContext());
        b.setTitle2(R.string.str02a0);
        b.setMessage(StringUtils.toHtml(info));
        b.setPositiveButton(android.R.string.ok, null);
        // The details action opens a file viewer on the path, so it is offered only when the file
        // was found.
        if (exists) {
            b.setNegativeButton(R.string.a0o, v -> openFileDetails(model, v));
        }
        b.show();
    }

    private void onRetryConfirmed(PathEntry model, View v, DialogBuilder.DialogResult result) {
        validateScript(model.getName());
    }

    private void onFileMissingAction(PathEntry item, View x) {
        UiMessages.copyWithMessageRes(getContext(), item.getName(), R.string.str03aa);
    }

    private void openFileDetails(PathEntry item, View x) {
        FragmentUtils.replaceWithArgs(this, FileViewerFragment.class, FileViewerFragment.newArguments(item.getPath()));
    }

    public final void refreshAndAutoScroll() {
        // This runs on every change event; the block below runs only on the first.
        updateList(buildItems());

        if (! scrolled) {
            scrolled = true;
            // When showDependencies is false, the first refresh only sets scrolled and no scroll
            // happens.
            if (showDependencies) {
                int pos = -1;

                List<?> items = adapter.getItems();
                for (int i = 0, numleft = items.size(); i < numleft; i ++) {
                    if (! (items.get(i) instanceof PathEntry)) {
                        continue;
                    }

                    PathEntry entry = (PathEntry) items.get(i);
                    // Targets the first path entry not marked as a file; if there is none, pos
                    // stays -1 and nothing scrolls.
                    if (! entry.isFile()) {
                        pos = i;
                        break;
                    }
                }

                if (pos >= 0) {
                    int position = pos;
                    // Posted to run on a later pass of the main thread, after the updates just
                    // dispatched to the adapter.
                    recyclerView.post(() -> scrollToPosition(position));
                }
                return;
            }
        }
    }

    public final void showAddUrlDialog(boolean include) {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setTitle2(include ? R.string.str0042 : R.string.str0040);
        // Prefills a match-all URL pattern as a starting point; the hint depends on include.
        builder.addEditText("https://*/*", getString(include ? R.string.str01eb : R.string.str0141), InputType.TYPE_CLASS_TEXT);
        builder.setPositiveButton(android.R.string.ok, (v, result) -> onAddUrlConfirmed(include, v, result));
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
    }

    private void onAddUrlConfirmed(boolean include, View v, DialogBuilder.DialogResult result) {
        viewModel.setOptionChecked(result.edit[0], include);
    }

    public void showRunAtDialog() {
        int originalCount = viewModel.getCurrentCount();
        int level = viewModel.getLevel();

        // checked stays 0 when the current level is none of 1, 2 or 4 (for example 0 or 8), so the
        // first choice is preselected.
        int checked = 0;
        int[] levels = { 0, 1, 2, 4 };
        String[] items = new String[levels.length];
        // Index 0 is skipped here because its label is built below from the current count, not
        // from level 0, which has no label.
        for (int i = 1; i < levels.length; i ++) {
            items[i] = describeRunAt(levels[i]);
            if (level == levels[i]) {
                checked = i;
            }
        }
        String count = describeRunAt(originalCount);
        // For example, a current count of 2 labels the first choice as str00db formatted with
        // "document-end".
        items[0] = count.isEmpty() ? getString(R.string.str00dc) : getString(R.string.str00db, count);

        DialogBuilder b = DialogBuilder.create(getContext());
        b.setTitle2(R.string.str02aa);
        b.setSingleChoiceItems(items, checked, (parent, view, position, id) -> onRunAtSelected(levels, parent, view, position, id));
        b.show();
    }

    private void onRunAtSelected(int[] levels, AdapterView<?> parent, View view, int which, long id) {
        // which indexes levels, so picking the first choice stores level 0, which buildItems then
        // shows through the current-count fallback.
        viewModel.setLevel(levels[which]);
    }

    /**
     * Maps a run-at level to its name; any other value, including 0, maps to an empty string,
     * which callers treat as no label.
     */
    public final String describeRunAt(int level) {
        switch (level) {
            case 4:
                return "document-idle";
            case 8:
                return "context-menu";
            case 2:
                return "document-end";
            case 1:
                return "document-start";
            default:
                return "";
        }
    }

    public final void validateScript(String path) {
        // The popup shows before the check. The check runs on the io scheduler, returns on the
        // main thread and is tied to the view lifecycle through Observables.fromLiveData; errors
        // are only logged.
        UiMessages.showPopupRes(getContext(), R.string.str011a);
        Single.fromCallable(() -> isScriptEnabled(path))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.<Boolean>fromLiveData(getViewLifecycleOwner()))
                .subscribe(resolved -> onScriptValidated(path, resolved), Timber::w);
    }

    private void onScriptValidated(String path, Boolean resolved) {
        // A failed check reports a file name guessed from the path; a passed one scrolls to and
        // highlights the matching path entry.
        if (!resolved) {
            String name = DownloadUtils.guessFileName(path, null, null);
            UiMessages.showPopup(getContext(), getString(R.string.str0166, name));
            return;
        }

        scrollToScript(path);
    }

    private Boolean isScriptEnabled(String path) {
        return viewModel.isValidPath(path);
    }

    private void onDeleteClick(TagOption script, View v) {
        viewModel.removeOption(script);
    }

    private void onSaveNameConfirmed(TagOption script, View v, DialogBuilder.DialogResult result) {
        // Guards against non-user options; showScriptDialog attaches the save button only for user
        // options.
        if (!script.isUser()) {
            return;
        }
        // Renames only when the dialog returned at least one edit field value.
        if (result.edit != null && result.edit.length > 0) {
            viewModel.renameOption(script, result.edit[0]);
        }
    }

    public final void openResults() {
        // There is nothing to edit without a loaded category.
        if (viewModel.getCategory() == null) {
            return;
        }
        final int id = viewModel.getCategory().getId();

        // The listener is registered on the parent fragment manager before navigating, so a result
        // the editor sets under this key reaches onEditorResult once this fragment is started
        // again.
        getParentFragmentManager().setFragmentResultListener("script_result_v2", this, (requestKey, result) -> onEditorResult(requestKey, result));

        FragmentUtils.replaceWithArgs(this, ScriptEditorFragment.class, ScriptEditorFragment.newArguments(id));
    }

    private void onEditorResult(String requestKey, Bundle result) {
        // A result with an id reloads that script here and republishes the id under
        // "editor_result" on the same manager.
        if (result != null && result.containsKey("id")) {
            int id = result.getInt("id");
            viewModel.load(id);

            Bundle resultData = BundleBuilder.create()
                    .putInt("id", id)
                    .getBundle();
            getParentFragmentManager().setFragmentResult("editor_result", resultData);
        }
        // Clears any stored result so it is not delivered again, whether or not it carried an id.
        getParentFragmentManager().clearFragmentResult("script_result_v2");
    }

    public final void showResetDialog() {
        DialogBuilder.create(getContext())
                .setTitle2(R.string.str002d)
                .setMessage(R.string.str029d)
                .setPositiveButton(android.R.string.ok, (v, result) -> onResetConfirmed(v, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    private void onResetConfirmed(View v, DialogBuilder.DialogResult result) {
        viewModel.reset();
    }

}
