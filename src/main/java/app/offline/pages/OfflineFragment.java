/*
 * Shows the saved offline pages as a date-grouped list with a search box and a bottom action bar,
 * and lets the user open, share, export or delete them one at a time or as a multi-selection.
 * Items flow from OfflinePagesViewModel's LiveData into showItems, which rebuilds the date groups
 * used by the sticky headers and then fills the adapter; debounced search text goes back to that
 * view model. One SelectionManager is shared by taps, drag selection, the action bar and the back
 * handler, and its listener redraws rows and action items. Exports go through the DownloadHelper
 * savers and copy or zip files on an io thread, with sourceUri carrying a single file from the
 * menu or share action to the export callback. The query and scroll position are cached for three
 * minutes under one key in onPause and read back when the view is next created.
 */
package app.offline.pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.anchor.ViewAnchor;
import app.cache.BundleBuilder;
import app.cache.BundleCache;
import app.data.model.OfflinePage;
import app.date.group.ContextDateLabelFormatter;
import app.date.group.DateGroups;
import app.list.selection.DragSelectTouchListener;
import app.list.selection.SelectionStore;
import app.pdf.PdfFragment;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.tabs4.TabsViewModel;
import app.tabs5.SearchPanel;
import app.dialog.DialogBuilder;
import app.ui.list.ItemViewHolder;
import app.ui.list.SectionInfo;
import app.ui.list.SelectionManager;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.progress.TabBar;
import app.ui.theme.TextStyles;
import app.ui.util.FragmentUtils;
import app.ui.util.LocaleUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.ui.util2.DownloadHelper;
import app.util2.DateUtils2;
import app.util2.FileUtils;
import app.util2.FileUtils2;
import app.util2.IntentUtils;
import app.util2.SizeFormatter;
import app.util2.ViewStyles;
import app.util2.ZipUtils;
import inject.AppComponent2;
import mark.viz.gp.R;
import timber.log.Timber;
import ui.stickyheader.StickyHeaderDecoration;

public class OfflineFragment extends Fragment {

    // Views and view models
    public SearchPanel toolbar;
    /**
     * Taken from the SearchPanel in onCreateView; the adapter, sticky header decoration and
     * drag-select listener are all attached to it.
     */
    public RecyclerView recyclerView;
    public EditText searchEdit;
    public TextView emptyView;
    public TabBar actionBar;
    /**
     * Obtained from the parent fragment's store in onCreate, so page opening, gesture enabling and
     * the page-selection value are shared with that parent.
     */
    public TabsViewModel viewModel;
    /**
     * Assigned from outside this class (see OfflineFragmentInjector) during onAttach injection, so
     * it is set before onViewCreated subscribes to it.
     */
    public OfflinePagesViewModel cacheViewModel;

    public TabBar.TabItem selectAllItem;
    public TabBar.TabItem deleteItem;
    public TabBar.TabItem shareItem;
    public TabBar.TabItem editItem;

    // Adapter
    public SingleLayoutAdapter<OfflinePage> adapter;
    // DragSelectTouchListener
    public DragSelectTouchListener dragSelectHelper;

    /**
     * Set on the first item delivery and never cleared in this class, so the cached scroll
     * position is applied at most once per fragment instance.
     */
    public boolean restored = false;

    // Helpers
    public final DateGroups itemCache = new DateGroups();
    /**
     * Selection is stored by adapter position, which is why searching and deleting leave selection
     * mode or work on captured positions.
     */
    public final SelectionManager selection = new SelectionManager();

    // Temporary data for export operations
    public Uri sourceUri = null;


    /**
     * Held so showProgress can reuse one loading dialog and hideProgress can dismiss it; null
     * means no dialog is currently open.
     */
    public DialogBuilder dialog;

    // Download helpers
    public final DownloadHelper pdfSaver = new DownloadHelper(this, "application/pdf");
    /**
     * Each saver carries a MIME type; download(name, callback) passes its result to a method with
     * the shape of exportToUri or exportZipToUri, which receive the destination Uri and file name.
     */
    public final DownloadHelper mhtSaver = new DownloadHelper(this, "multipart/related");
    public final DownloadHelper zipSaver = new DownloadHelper(this, "application/zip");

    // System Back Handler
    public final OnBackPressedCallback backCallback =
            new OnBackPressedCallback(true) {

                // Back presses are consumed in three steps: leave selection mode, else clear a
                // non-empty query, else hand back to the activity.
                @Override
                public void handleOnBackPressed() {
                    // Leave selection mode first
                    if (selection.isSelectionMode()) {
                        selection.setSelectionMode(false);
                        return;
                    }
                    // Then clear the search
                    if (searchEdit.getText().length() > 0) {
                        searchEdit.setText("");
                        searchEdit.clearFocus();
                        return;
                    }
                    // Otherwise disable this callback and let the activity handle back
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            };

    private void onItemClick(View view, int position) {
        if (selection.isSelectionMode()) {
            selection.toggleSelection(position);
            // Passes a Boolean payload so only the checkbox is rebound (see onBindViewHolder below), not the
            // whole row.
            adapter.notifyItemChanged(position, selection.isSelected(position));
        }
        else openItem(adapter.getItem(position), 0);
    }


    /**
     * In selection mode a long press starts a drag selection from that row; otherwise it opens the
     * per-item popup menu. Returning true consumes the long press in both cases.
     */
    private boolean onItemLongClick(View view, int position) {
        if (selection.isSelectionMode()) {
            dragSelectHelper.selectPosition(true, position);
        }
        else showItemMenu(view, adapter.getItem(position), position);
        return true;
    }

    private void showItems(List<OfflinePage> items) {
        // Date groups are rebuilt before the adapter gets the list, so the sticky header lookup by
        // position matches the rows about to be drawn.
        itemCache.rebuild(items, OfflinePage::getLastModified);
        adapter.setItems(items);
        if (restored) return;
        restored = true;

        // Restore the saved scroll position once
        Bundle data = BundleCache.getInstance().get("OFFLINE_CACHE");
        // Missing cache (expired or never saved) or a missing layout manager leaves the list at
        // the top; restored is already true, so this is not retried.
        if (data == null || recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }

        // Example: a cached position 12 with offset -30 puts row 12 at the top, scrolled up 30
        // pixels, just as it was when saved.
        int pos = data.getInt("position", 0);
        int top = data.getInt("offset", 0);
        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(pos, top);
    }

    /**
     * An empty list also disables the edit action, so selection mode cannot be entered with
     * nothing to select.
     */
    private void updateEmptyState(Boolean empty) {
        toolbar.setEmpty(empty);
        editItem.setDisabled(empty);
        actionBar.updateItem(editItem);
    }

    /**
     * Enabled only while the observed page-selection value equals 3; any other value turns the
     * back callback off.
     */
    private void updateBackCallback(Integer selection) {
        // The back callback is only active in mode 3
        backCallback.setEnabled(selection == 3);
    }

    /**
     * Filtering changes which page sits at each position, so any position-based selection is
     * dropped by leaving selection mode.
     */
    private void onSearchTextChanged(CharSequence s) {
        cacheViewModel.searchPages(s.toString());
        selection.setSelectionMode(false);
    }

    private void onActionClick(View view, TabBar.TabItem item) {
        int id = item.getId();
        if (id == R.id.id00b1) {
            selection.setSelectionMode(!selection.isSelectionMode());
        } else if (id == R.id.id00b7) {
            // Select-all toggles: if every row is already selected, all are cleared, otherwise all
            // are selected. Example: 5 rows with 5 selected clears all; 5 rows with 3 selected
            // selects all 5.
            int itemCount = adapter.getItemCount();
            if (itemCount == 0) {
                return;
            }
            int positionStart = 0;
            int positionEnd = positionStart + itemCount;

            if (positionEnd == selection.getSelectedCount()) {
                selection.deselectRange(positionStart, itemCount);
            }
            else {
                selection.selectRange(positionStart, itemCount);
            }
            // The second argument is a count, here equal to itemCount because the range starts at
            // 0; the Boolean-free notification makes each row rebind fully.
            adapter.notifyItemRangeChanged(positionStart, positionEnd);
        }
        else if (id == R.id.id00b0) {
            confirmDeleteSelected();
        }
        else if (id == R.id.id00b2) {
            shareSelected();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SearchPanel supplies the list, search input, empty view and bottom bar; it is
        // returned as the fragment's root view.
        SearchPanel layout = new ViewAnchor<>(
                new SearchPanel(requireContext()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ).getView();
        recyclerView = layout.resultList;
        recyclerView.setHasFixedSize(true);

        itemCache.setLabelFormatter(new ContextDateLabelFormatter(requireContext()));

        // Headers are computed from itemCache by position, which is why showItems and the remove
        // methods keep itemCache aligned with the adapter.
        StickyHeaderDecoration stickyHeader = new StickyHeaderDecoration(requireContext(), this.itemCache::getHeaderForPosition);
        stickyHeader.setRoundedMode(1);
        stickyHeader.setHeaderColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0008));
        recyclerView.addItemDecoration(stickyHeader);

        searchEdit = layout.searchInput;
        emptyView = layout.emptyView;
        actionBar = layout.bottomBar;

        // Select-all, delete and share start hidden and only show in selection mode
        // (updateActionItems); delete and share also stay disabled until something is selected.
        selectAllItem = new TabBar.TabItem(R.id.id00b7, getString(R.string.str02cd));
        selectAllItem.setHidden(true);

        deleteItem = new TabBar.TabItem(R.id.id00b0, getString(R.string.str0013));
        deleteItem.setPrimary(true);
        deleteItem.setDisabled(true);
        deleteItem.setHidden(true);

        shareItem = new TabBar.TabItem(R.id.id00b2, getString(R.string.str014a));
        shareItem.setDisabled(true);
        shareItem.setHidden(true);

        // The only action visible outside selection mode; its click toggles selection mode in
        // onActionClick.
        editItem = new TabBar.TabItem(R.id.id00b1, getString(R.string.str0018));

        actionBar.addLeftItem(selectAllItem);
        actionBar.addLeftItem(deleteItem);
        actionBar.addLeftItem(shareItem);
        actionBar.addRightItem(editItem);

        this.toolbar = layout;
        return toolbar;
    }

    @Override
    public void onPause() {
        // Saved before super.onPause so the list and search views are still in place when their
        // state is read.
        saveScrollState();
        super.onPause();
    }

    /**
     * PDFs open in PdfFragment whatever the mode; other pages go to the shared view model with the
     * mode (0 from a tap, 1 or 2 from the popup menu).
     */
    public final void openItem(OfflinePage item, int mode) {
        if (item.isPdf()) {
            openPdf(item.getUriString());
            return;
        }
        viewModel.openUrl(item.getUriString(), mode);
    }

    public final void openPdf(String path) {
        // Null or empty paths are ignored, so nothing is navigated for them.
        if (path != null && !path.isEmpty()) {
            Bundle arguments = BundleBuilder
                    .create()
                    .putString("pdfPath", path)
                    .getBundle();

            // PdfFragment is placed through the parent fragment with the path under the "pdfPath"
            // argument key.
            FragmentUtils.replaceWithArgs(getParentFragment(), PdfFragment.class, arguments);
        }
    }

    public final void saveScrollState() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }

        // The cache entry expires after 60 * 3 = 180 seconds, after which setupSearch and
        // showItems find nothing and start fresh.
        BundleCache.Builder builder = BundleCache.newBuilder()
                .setKey("OFFLINE_CACHE")
                .setExpirySeconds(60 * 3);

        // The query is stored even when the list has no rows, so a search with no results is still
        // restored.
        if (searchEdit != null) {
            String searchTerm = searchEdit.getText().toString();
            builder.putString("query", searchTerm);
        }

        // Remember the position and offset of the child at index 0
        View topView;
        LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
        // Child index 0 is the first attached row, whose top can be negative when partly scrolled
        // off; with no child, position and offset are left out and showItems falls back to 0 and
        // 0.
        topView = layoutManager.getChildAt(0);
        if (topView != null) {
            int position = layoutManager.getPosition(topView);
            int offset = topView.getTop();
            builder.putInt("position", position)
                    .putInt("offset", offset);
        }
        builder.commit();
    }

    public final void updateActionItems(boolean selectionMode) {
        // The edit action's label switches between its two strings as selection mode is entered
        // and left.
        editItem.setText(getString(
                selectionMode ? R.string.str0109 : R.string.str0018
        ));
        selectAllItem.setHidden(!selectionMode);
        deleteItem.setHidden(!selectionMode);
        shareItem.setHidden(!selectionMode);

        actionBar.updateItems(
                editItem,
                selectAllItem,
                deleteItem,
                shareItem
        );
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: selection listener and adapter exist before the search subscription can
        // call setSelectionMode, and the view model observers come last so their first values find
        // a ready list and action bar.
        setupSelection();
        setupAdapter();
        setupSearch();
        observeViewModel();
    }

    /**
     * The ids built here are the ones onPopupMenuClick switches on: PDFs get 1 and 2, other pages
     * 5 and 6, and every page gets 7, 3 and 4; position is carried along for deletion.
     */
    public final void showItemMenu(View anchor, OfflinePage item, int position) {
        List<DialogBuilder.ListItem> itemList = new ArrayList<>();
        boolean pdf = item.isPdf();
        if (pdf) {
            itemList.add(new DialogBuilder.ListItem(1, getString(R.string.str002b)));
            itemList.add(new DialogBuilder.ListItem(2, getString(R.string.str0241)));
        } else {
            itemList.add(new DialogBuilder.ListItem(5, getString(R.string.str0025)));
            itemList.add(new DialogBuilder.ListItem(6, getString(R.string.str0026)));
        }
        itemList.add(new DialogBuilder.ListItem(7, getString(R.string.str0032)));
        itemList.add(new DialogBuilder.ListItem(3, getString(R.string.str014a)));
        itemList.add(new DialogBuilder.ListItem(4, getString(R.string.str0013)));

        // Create and show the popup menu
        DialogBuilder.create(requireContext())
                .setListItems(itemList, (adapterView, v, pos, id) -> onPopupMenuClick(item, position, adapterView, v, pos, id))
                .showAsDropDown(anchor);
    }

    private void onPopupMenuClick(OfflinePage item, int position, AdapterView parent, View view, int pos, long id) {
        boolean pdf = item.isPdf();
        switch ((int) id) {
            // Opens a PDF in PdfFragment; openItem routes PDFs there regardless of mode 2.
            case 1:
                openItem(item, 2);
                break;
            case 2:
                // Offers external apps in a chooser; a start failure is only logged.
                Intent intent = IntentUtils.viewIntent(
                        requireContext(), item.getFileUri(), item.getMimeType()
                );
                try {
                    startActivity(Intent.createChooser(
                            intent, getString(R.string.str0241)
                    ));
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            case 5:
            case 6:
                // Id 5 opens with mode 2, id 6 with mode 1.
                openItem(item, id == 5 ? 2 : 1);
                break;

            case 3:
                // Remember the source file for the export callback
                sourceUri = item.getFileUri();
                try {
                    if (pdf) pdfSaver.download(
                            item.getName() + ".pdf",
                            this::exportToUri
                    );
                    else mhtSaver.download(
                            item.getName() + ".mht",
                            this::exportToUri
                    );
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;

            case 7:
                // Shares the stored file directly with its MIME type, without any copy.
                IntentUtils.shareFile(
                        requireContext(), item.getFileUri(), item.getMimeType());
                break;

            case 4:
                confirmDelete(item, position);
                break;
        }
    }

    /**
     * A null page is ignored; the position is kept for removeItem once the user confirms.
     */
    public final void confirmDelete(OfflinePage item, int position) {
        if (item == null) {
            return;
        }
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0013)
                .setMessage(getString(R.string.str00e4, item.getName()))
                .setPositiveButton(android.R.string.ok, (v, which) -> {
                    removeItem(position, v, which);
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public final void confirmDeleteSelected() {
        // Does nothing outside selection mode or with nothing selected.
        if (selection.isSelectionMode() && selection.getSelectedCount() > 0) {
            final int[] positions = selection.getSelectedPositions(true);
            // One page gets a message with its name; several get a count message, e.g. 4 selected
            // pages show the plural string with 4.
            String message = positions.length == 1 ? getString(
                    R.string.str00e4, adapter.getItem(positions[0]).getName()
            ) : getString(
                    R.string.str00e5, positions.length
            );

            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0013)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (v, which) -> {
                        // Positions captured when the dialog was built are the ones removed, even
                        // if the selection changes before confirming.
                        removeItems(positions, v, which);
                    })
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void removeItem(final int position, View view, DialogBuilder.DialogResult result) {
        // A null result means the view model removed nothing, so the adapter and date groups are
        // left untouched.
        OfflinePage removed = cacheViewModel.removePage(position);
        if (removed == null) return;

        // The section is read before the timestamp is removed, because afterwards this position
        // belongs to the next page.
        SectionInfo section = itemCache.getHeaderForPosition(position);
        itemCache.removeTimestamp(position);
        adapter.notifyItemRemoved(position);

        // Update previous item
        if (section.isFirst()) adapter.notifyItemChanged(position - 1, 1);

    }

    private void removeItems(final int[] positions, View view, DialogBuilder.DialogResult result) {
        for (int position :positions) {
            OfflinePage removed = cacheViewModel.removePage(position);
            if (removed == null) continue;

            SectionInfo section = itemCache.getHeaderForPosition(position);
            itemCache.removeTimestamp(position);
            adapter.notifyItemRemoved(position);

            // Update previous item
            if (section.isFirst()) adapter.notifyItemChanged(position - 1, 1);
        }
        // Selection mode is left after removal since the stored positions no longer match the
        // remaining rows.
        selection.setSelectionMode(false);
    }

    public final void showProgress() {
        // An existing dialog is shown again instead of building a second one.
        if (dialog != null) {
            dialog.show();
            return;
        }

        // Not cancelable by back or outside touch, so it stays until hideProgress runs from the
        // result or error handler.
        dialog = DialogBuilder.create(requireContext())
                .setLoadingMessage(R.string.a0s)
                .setCancelable2(false)
                .setCanceledOnTouchOutside(false);

        dialog.show();
    }

    public final void hideProgress() {
        if (dialog == null) return;
        dialog.dismiss();
        // Dropping the reference makes the next showProgress build a fresh dialog.
        dialog = null;
    }

    public final void exportToUri(Uri desPath, String filename) {
        // Needs both a destination from the saver and a source set by the menu or single-item
        // share; otherwise nothing is copied.
        if (desPath == null || sourceUri == null) return;

        // The copy runs on an io thread and the result is handled on the main thread; the
        // subscription is tied to this fragment through ON_DESTROY. Errors are logged as warnings
        // and no message is shown.
        Observable.fromCallable(() -> copyPendingFile(desPath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveDataEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(result -> showExportResult(filename, result), Timber::w);
    }

    public final void exportZipToUri(Uri desPath, String filename) {
        if (desPath == null) return;

        // Selected positions, without leaving selection mode
        int[] selectedPositions = selection.getSelectedPositions(false);
        if (selectedPositions.length == 0) return;
        // A random UUID name under the external cache "temp" folder keeps each export's zip and
        // its "_pages" folder apart from others.
        String tempZipPath = FileUtils2.getExternalCacheFilePath(
                requireContext(), "temp", UUID.randomUUID().toString()
        );
        if (tempZipPath == null) return;
        List<File> filesToZip = new ArrayList<>();
        List<Uri> sources = new ArrayList<>();
        for (int pos : selectedPositions) {
            OfflinePage page = adapter.getItem(pos);
            if (page == null || page.getFileUri() == null) continue;
            String filePath = page.getFileUri().getPath();
            if (filePath == null || filePath.isEmpty()) continue;
            // A media store page has no file of its own: a copy named after it is zipped instead.
            File file = FileUtils.isFileUri(page.getFileUri()) ? new File(filePath) : new File(tempZipPath + "_pages", page.getName() + (page.isPdf() ? ".pdf" : ".mht"));
            // filesToZip and sources are kept in the same order, index for index, because
            // exportFiles pairs them by index.
            filesToZip.add(file);
            sources.add(page.getFileUri());
        }
        if (filesToZip.isEmpty()) return;
        showProgress();

        // The progress dialog shown above is hidden by onZipExported on a result or onError on
        // failure.
        Observable.fromCallable(() -> exportFiles(tempZipPath, filesToZip, sources, desPath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveDataEvent(this, Lifecycle.Event.ON_DESTROY))
                . subscribe(result -> onZipExported(filename, result), e -> onError(e));
    }

    /**
     * Runs on the io thread: copies each non-file source into its named file under the "_pages"
     * folder, zips every listed file, then copies the zip to the destination.
     */
    private Boolean exportFiles(String tempZipPath, List<File> selectedFiles, List<Uri> sources, Uri desPath) {
        new File(tempZipPath + "_pages").mkdirs();
        for (int i = 0; i < selectedFiles.size(); i++) {
            if (!FileUtils.isFileUri(sources.get(i))) FileUtils.copyFile(requireContext(), sources.get(i), Uri.fromFile(selectedFiles.get(i)));
        }
        boolean ok = ZipUtils.zipFiles(tempZipPath, selectedFiles);
        // A failed zip or copy returns false before cleanup, and onZipExported then shows no
        // message.
        if (!ok) return false;
        // Copy the zip to destination
        ok = FileUtils.copyFile(requireContext(), Uri.fromFile(new File(tempZipPath)), desPath);
        if (!ok) return false;
        // Clean up the temporary zip file
        FileUtils2.deletePath(tempZipPath);
        FileUtils2.deletePath(tempZipPath + "_pages");
        return true;
    }

    /**
     * Progress is always hidden; only a true result shows a message, naming the file when the
     * saver gave a name and a generic popup otherwise.
     */
    private void onZipExported(String filename, Boolean result) {
        hideProgress();
        if (result) {
            if (filename != null) UiMessages.showMessageWithTitleRes(
                    requireContext(), R.string.str00f9, requireContext().getString(R.string.str014f, filename)
            );
            else UiMessages.showPopupRes(requireContext(), R.string.str0152);
        }
    }

    public final void shareSelected() {
        // Counts as zero outside selection mode, so nothing is shared then.
        int selectedCount = selection.isSelectionMode() ? selection.getSelectedCount() : 0;
        if (selectedCount <= 0) return;

        if (selectedCount == 1) {
            int[] positions = selection.getSelectedPositions(false);
            if (positions.length == 0) return;
            OfflinePage item = adapter.getItem(positions[0]);
            if (item == null) {
                return;
            }
            // Remember the source file for the export callback
            sourceUri = item.getFileUri();
            try {
                if (item.isPdf()) pdfSaver.download(
                        item.getName() + ".pdf",
                        this::exportToUri
                );
                else mhtSaver.download(
                        item.getName() + ".mht",
                        this::exportToUri
                );
            } catch (Exception e) {
                Timber.e(e);
            }
            return;
        }

        // Several items: export them as one zip file
        String filename = String.format(Locale.getDefault(), "%s_%s.zip",
                getString(R.string.str0031), DateUtils2.timestamp()
        );

        zipSaver.download(filename, this::exportZipToUri);
    }

    /**
     * Runs on the io thread; returns true only when the output stream opened and the whole source
     * was copied without an exception.
     */
    private Boolean copyPendingFile(Uri desPath) {
        boolean flag = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(FileUtils.openInputStream2(requireContext(), sourceUri));
            outputStream = FileUtils.openOutputStream(requireContext(), desPath);
            if (outputStream != null) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    outputStream.flush();
                }
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input close.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return flag;
    }

    /**
     * Same messages as onZipExported but without a progress dialog, since single-file exports
     * never show one.
     */
    private void showExportResult(String filename, Boolean result) {
        if (result) {
            if (filename != null) UiMessages.showMessageWithTitleRes(
                    requireContext(), R.string.str00f9, requireContext().getString(R.string.str014f, filename)
            );
            else UiMessages.showPopupRes(requireContext(), R.string.str0152);
        }
    }

    /**
     * Used for zip export failures so the progress dialog never stays up after an error.
     */
    private void onError(Throwable e) {
        hideProgress();
        Timber.e(e);
    }


    public final void setupAdapter() {
        (this.adapter =
                new SingleLayoutAdapter<OfflinePage>(ViewFactory.listItemType(), new ArrayList<>()) {

                    @Override
                    public void onViewCreated(View view) {
                        ImageView imageView = (ImageView) view.findViewById(ViewFactory.ICON_ID);
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        if (layoutParams != null) {
                            // The icon is sized to the same dimension for width and height, so it
                            // is always square.
                            layoutParams.height = ResourceUtils.getDimen(imageView.getContext(), R.dimen.dimen0043);
                            layoutParams.width = ResourceUtils.getDimen(imageView.getContext(), R.dimen.dimen0043);
                            imageView.setLayoutParams(layoutParams);

                        }
                        imageView.setColorFilter(ThemeUtils.resolveThemeData(view.getContext(), R.attr.attr0023));

                        TextView subTitle = view.findViewById(ViewFactory.SUBTITLE_ID);
                        ViewStyles.setFadingEdge(subTitle);

                        TextStyles.refreshTypeface((TextView) view.findViewById(ViewFactory.TITLE_ID));
                        TextStyles.refreshTypeface(subTitle);

                        CheckBox checkBox = view.findViewById(ViewFactory.CHECKBOX_ID);
                        // The checkbox neither takes taps nor focus, so taps reach the row click
                        // listener, which toggles selection itself.
                        checkBox.setClickable(false);
                        checkBox.setFocusable(false);
                    }

                    @Override
                    public void bindItem(ItemViewHolder holder, OfflinePage item, int position) {
                        // The checkbox is visible only in selection mode and checked only when the
                        // row is selected; outside the mode it is always unchecked.
                        holder.setVisible(ViewFactory.CHECKBOX_ID, selection.isSelectionMode());
                        holder.setChecked2(ViewFactory.CHECKBOX_ID, selection.isSelectionMode() && selection.isSelected(position));
                        holder.setText2(ViewFactory.TITLE_ID, item.getName());
                        // The subtitle shows the page's formatted size; the icon depends on
                        // whether it is a PDF.
                        holder.setText2(ViewFactory.SUBTITLE_ID, SizeFormatter.format(item.getSize()));
                        holder.setImageResource2(
                                ViewFactory.ICON_ID,
                                item.isPdf() ? R.drawable.draw0043 : R.drawable.draw0045
                        );
                    }

                    @Override
                    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
                        // No payload means a full bind through bindItem; Boolean payloads from
                        // selection changes only update the checkbox, and payloads of other types
                        // are passed over by this loop.
                        if (payloads.isEmpty()) {
                            super.onBindViewHolder(holder, position);
                            return;
                        }
                        for (Object payload : payloads) {
                            if (payload instanceof Boolean) {
                                boolean isChecked = (boolean) payload;
                                holder.setChecked2(ViewFactory.CHECKBOX_ID, isChecked);
                            }
                        }
                    }

                })
                        .setClickListener((v, position) -> onItemClick(v, position));
        adapter.setLongClickListener((v, position) -> onItemLongClick(v, position));

        recyclerView.setAdapter(adapter);

        // Lets the drag-select listener read and change selection through the same
        // SelectionManager as taps.
        SelectionStore selectionStore = new SelectionStore() {

            @Override
            public boolean isSelected(int position) {
                return selection.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                // The row is notified only when the selection manager reports a change, with a
                // Boolean payload so only its checkbox rebinds.
                if (selection.setSelected(position, selected)) {
                    adapter.notifyItemChanged(position, selected);
                }
            }

            @Override
            public boolean canSelect(int position) {
                // Any row can be drag-selected while selection mode is on, and none outside it.
                return selection.isSelectionMode();
            }
        };

        dragSelectHelper = new DragSelectTouchListener(requireContext(), selectionStore);
        // 48 dp in right-to-left layouts and -48 dp otherwise.
        dragSelectHelper.setEdgeWidth(ViewUtils.dpToPx(requireContext(), LocaleUtils.isRtl(requireContext()) ? 48.0f : -48.0f));


        dragSelectHelper.setListener(new DragSelectTouchListener.ModeListener() {

            @Override
            public void onSelectingChanged(final boolean enabled) {
                // Page gestures on the shared view model are turned off while a drag selection is
                // in progress and back on when it ends.
                viewModel.setGestureEnabled(!enabled);
            }

            @Override
            public void onAutoScrollChanged(final boolean enabled) { }

        });

        recyclerView.addOnItemTouchListener(dragSelectHelper);
    }

    public final void setupSelection() {
        selection.setListener(new SelectionManager.SelectionListener() {

            @Override
            public void onSelectionModeChanged(final boolean isSelectionMode) {
                // Every row must rebind because checkbox visibility depends on the mode, not on a
                // single row.
                adapter.notifyDataSetChanged(); // Update list to reflect the new mode for all items
                updateActionItems(isSelectionMode);

                // Entering the mode refreshes the count-based action items right away; leaving it
                // hides them through updateActionItems.
                if (isSelectionMode)
                    onSelectionCountChanged(selection.getSelectedCount());
            }

            @Override
            public void onSelectionCountChanged(final int itemCount) {
                // Example: 5 of 5 selected shows the alternate select-all label and a delete label
                // with 5; 3 of 5 keeps the normal label; 0 disables delete and share.
                boolean allSelected = itemCount > 0 && adapter.getItemCount() == itemCount;
                selectAllItem.setText(getString(
                        allSelected ? R.string.str008d : R.string.str02cd
                ));
                deleteItem.setDisabled(itemCount <= 0);
                deleteItem.setSelected(itemCount > 0);
                deleteItem.setText(itemCount == 0 ? getString(R.string.str0013) :
                        getString(R.string.str00e2, itemCount)
                );
                shareItem.setDisabled(itemCount <= 0);

                actionBar.updateItems(selectAllItem, deleteItem, shareItem);
            }

        });
    }

    public final void observeViewModel() {
        cacheViewModel.getItems().observe(getViewLifecycleOwner(), this::showItems);
        cacheViewModel.getEmptyState().observe(getViewLifecycleOwner(), this::updateEmptyState);
        // Registered with the view's lifecycle owner, so the back callback is only active while
        // the view exists.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        viewModel.pageSelectionLive.observe(getViewLifecycleOwner(), this::updateBackCallback);
    }

    public final void setupSearch() {
        // The cached query is set before the text stream is subscribed, so the restored text is in
        // place for the first search.
        Bundle bundle = BundleCache.getInstance().get("OFFLINE_CACHE");
        if (bundle != null) {
            searchEdit.setText(
                    bundle.getString("query", "")
            );
        }
        // Debounce so the search doesn't run on every key press
        TextViewObservables.textChanges(searchEdit)
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onSearchTextChanged, Timber::e);

        actionBar.setOnActionClickListener(this::onActionClick);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Dependency injection fills cacheViewModel here, before onCreate and the view callbacks
        // use it.
        AppComponent2.get(context).inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model comes from requireParentFragment()'s store, so this TabsViewModel is shared with that owner
        // rather than private to this fragment.
        viewModel = new ViewModelProvider(
                requireParentFragment(), AppComponent2.getViewModelFactory()
        ).get(TabsViewModel.class);
    }
}
