/*
 * Shows a searchable, filterable list of download entries gathered from the download manager, a
 * file scanner and a system downloader, grouped under sticky date headers, with a bottom bar for
 * adding links and for multi-select deletion. onViewCreated wires the pieces: search text and
 * filter radio changes call reloadEntries, which queries and sorts on an io thread and hands the
 * result to the ObservableList entries, whose listener keeps the header decoration, the adapter
 * and the empty state in step. Progress callbacks from the manager are registered in onResume,
 * removed in onPause, and replace single rows through refreshEntry. Actions that start or resume a
 * transfer first pass the entry through DownloadHelper.updateTask; when that asks for folder
 * access the entry is parked in pendingEntry until a document tree is picked or a permission
 * result arrives, and flushPendingEntry then resumes it.
 */
package app.download;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.date.group.ContextDateLabelFormatter;
import app.date.group.DateGroups;
import app.ui.fragment.BaseListFragment;
import app.util.observable.ListObserver;
import app.util.observable.ObservableList;
import app.rx.bind.Observables;
import app.rx.bind.TextViewObservables;
import app.list.selection.DragSelectTouchListener;
import app.list.selection.SelectionStore;
import app.util2.FileUtils;
import app.util2.IntentUtils;
import app.util2.PermissionHelper;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;
import app.pdf.PdfFragment;
import inject.AppComponent2;
import app.theme.ThemeDrawables;

import io.reactivex.rxjava3.core.Single;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import download.engine.core.DownloadEngine;
import download.engine.core.DownloadManager;
import download.task.DownloadTask;
import download.task.StatusCodes;
import app.download.listener.IntProgressListener;
import app.download.listener.ProgressListener;
import app.download.util.DownloadUtils;
import app.download.util.MimeTypes;
import app.scanner.BarcodeImageDecoder;
import app.cache.BundleBuilder;
import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.ui.list.SectionInfo;
import app.ui.list.SelectionManager;
import ui.stickyheader.StickyHeaderDecoration;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.Optional;
import app.ui.util.DrawableUtils;
import app.ui.util.FragmentUtils;
import app.ui.util.LocaleUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.progress.FilterGroup;
import app.progress.GestureHost;
import app.progress.TabBar;
import app.progress.TopBar;
import app.browser.url.UrlHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Implements both progress listener interfaces so the registrations in onResume can deliver
 * long-based and int-based updates, which differ only in the progressOnly flag passed to
 * refreshEntry.
 */
public class RecentFilesFragment extends BaseListFragment implements ProgressListener, IntProgressListener {
   /**
    * Assigned in onViewCreated from DownloadEngine; it is where this fragment inserts, updates and
    * deletes its own entries, and the source of progress callbacks while resumed.
    */
   public DownloadManager recentStore;
   /**
    * Created and registered in onViewCreated and unregistered in onDestroyView; its callbacks
    * trigger scrollToEntry and its queryAll results are merged into each reload.
    */
   public SystemDownloader folderLoader;
   /**
    * Holds selection mode and selected adapter positions; its listener, set in onViewCreated,
    * updates the bottom bar and the adapter.
    */
   public SelectionManager selection;
   /**
    * Every list change goes through this list so the listener installed by observeEntries can
    * notify the adapter and adjust the date headers.
    */
   public ObservableList<DownloadTask> entries;
   public DownloadListAdapter entryAdapter;
   public String currentPath;
   public DragSelectTouchListener dragSelector;
   public RadioGroup filterGroup;
   public TabBar selectionBar;
   public TabBar.TabItem addLinkAction;
   public TabBar.TabItem selectAllAction;
   public TabBar.TabItem deleteAction;
   public TabBar.TabItem selectModeAction;
   public FrameLayout listContainer;
   public RecyclerView recyclerView;
   public View emptyView;
   public EditText searchField;
   /**
    * Active file-type filter; 0 turns type filtering off, any other value must equal the
    * detectFileType result of an entry's name for the entry to be listed.
    */
   public int filterType = 0;
   /**
    * Date grouping fed with createdAt values scaled by 1000; the sticky header decoration asks it
    * for the header at each position.
    */
   public final DateGroups headerDecor = new DateGroups();
   // Text decoded from small image files, keyed by entry id.
   public final HashMap<Long, String> thumbnailUrls = new HashMap<>();
   /**
    * The first back press only leaves selection mode. Otherwise the callback disables itself
    * before calling onBackPressed, so the dispatcher passes the press on instead of routing it
    * back here.
    */
   public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
         if (RecentFilesFragment.this.selection.isSelectionMode()) {
            RecentFilesFragment.this.selection.setSelectionMode(false);
         } else {
            setEnabled(false);
            RecentFilesFragment.this.requireActivity().onBackPressed();
         }
      }
   };
   /**
    * Incremented for each decode started by computeImageHash; onThumbnailDecoded reopens the menu
    * only when the finishing decode carries the latest value, so an older, slower decode cannot
    * redraw a menu opened for another entry.
    */
   public int thumbnailGeneration = 0;
   /**
    * Weak reference to the last entry menu, letting showEntryMenu and onThumbnailDecoded refresh a
    * showing menu without keeping a dismissed one alive.
    */
   public WeakReference<DialogBuilder> openMenu = null;
   /**
    * Entry waiting for folder access or storage permission; flushPendingEntry retries it and
    * clears it on success.
    */
   public DownloadTask pendingEntry = null;
   /**
    * The callback takes no grant result, so flushPendingEntry is left to let updateTask decide
    * whether the parked entry can proceed now.
    */
   public final ActivityResultLauncher<String> storagePermissionLauncher = PermissionHelper.requestPermission(this, () -> onPermissionResult());
   /**
    * Launched by confirmFolderAccess with the current tree URI as the picker's starting location;
    * the chosen tree arrives in onDocumentPicked.
    */
   public final ActivityResultLauncher<Uri> openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> onDocumentPicked(uri));

   /**
    * A null uri means the picker was cancelled, and pendingEntry stays parked. On API 19 and above
    * the grant is persisted so access to the folder survives restarts; the path is then saved to
    * settings and read back into currentPath before flushPendingEntry retries the parked entry.
    */
   private void onDocumentPicked(Uri uri) {
      if (uri == null) {
         return;
      }
      if (Build.VERSION.SDK_INT >= 19) {
         this.requireContext().getContentResolver().takePersistableUriPermission(uri, 3);
      }
      String path = uri.toString();
      AppComponent2.getReaderSettings().setCurrentPath(path);
      this.currentPath = AppComponent2.getReaderSettings().getCurrentPath();
      this.flushPendingEntry();
   }

   /**
    * The empty-state text starts hidden; updateEmptyState toggles it opposite to listContainer.
    */
   private void styleEmptyView(TextView view) {
      TextStyles.refreshTypeface(view);
      view.setTextSize(0, app.ui.theme.ThemeDrawables.getSmallSize(this.requireContext()));
      view.setTextColor(ThemeUtils.resolveThemeData(this.requireContext(), mark.viz.gp.R.attr.attr0028));
      view.setGravity(17);
      view.setVisibility(8);
   }

   /**
    * Builds the bar in its non-selection layout: add-link and select-mode visible, select-all and
    * delete hidden, with delete also disabled until the selection count is positive.
    * updateActionBar flips the hidden flags whenever selection mode changes.
    */
   private void setupSelectionActions(TabBar tabBar) {
      this.addLinkAction = new TabBar.TabItem(mark.viz.gp.R.id.id00af, this.getString(mark.viz.gp.R.string.str0022));
      this.selectAllAction = new TabBar.TabItem(mark.viz.gp.R.id.id00b7, this.getString(mark.viz.gp.R.string.str02cd));
      this.selectAllAction.setHidden(true);
      this.deleteAction = new TabBar.TabItem(mark.viz.gp.R.id.id00b0, this.getString(mark.viz.gp.R.string.str0013));
      this.deleteAction.setPrimary(true);
      this.deleteAction.setDisabled(true);
      this.deleteAction.setHidden(true);
      this.selectModeAction = new TabBar.TabItem(mark.viz.gp.R.id.id00b1, this.getString(mark.viz.gp.R.string.str0018));

      tabBar.addLeftItem(this.addLinkAction);
      tabBar.addLeftItem(this.selectAllAction);
      tabBar.addLeftItem(this.deleteAction);
      tabBar.addRightItem(this.selectModeAction);
   }

   /**
    * Runs on the io thread for toggleEntrySelection and returns a boxed Boolean so the Single can
    * carry the outcome to onEntryDeleted on the main thread.
    */
   private Boolean performDelete(DownloadTask entry, boolean deleteFile) {
      return this.deleteEntry(entry, deleteFile);
   }

   /**
    * Removes the row only when deletion succeeded, using the position captured when the options
    * dialog was opened.
    */
   private void onEntryDeleted(int position, Boolean deleted) {
      if (deleted) {
         this.entries.removeAt(position);
      }
   }

   private void openScannedLink(String text, View view) {
      IntentUtils.openUrl(this.requireContext(), text);
   }

   // Deletes every selected entry and returns the positions whose deletion succeeded.
   private int[] deleteSelectedEntries(DialogBuilder.DialogResult result) {
      int[] selected = this.selection.getSelectedPositions(true);
      int[] deleted = new int[selected.length];
      int count = 0;
      for (int position : selected) {
         DownloadTask entry = this.entryAdapter.getItem(position);
         // Entries for which StatusCodes.isInformational is false get deleteFile true
         // unconditionally; for the rest the dialog checkbox decides. A failed deletion leaves its
         // position out of the result so that row stays in the list.
         if (this.deleteEntry(entry, !StatusCodes.isInformational(entry.getStatus()) || result.checked)) {
            deleted[count] = position;
            count++;
         }
      }
      // Trims the array to the successes, e.g. four selected with one failure yields a
      // three-element array.
      return Arrays.copyOf(deleted, count);
   }

   private void copyScannedText(String text, View view) {
      UiMessages.copyWithMessageRes(this.requireContext(), text, mark.viz.gp.R.string.str03a9);
   }

   /**
    * Runs on the main thread after the io deletion; rows are removed first and selection mode is
    * left afterwards.
    */
   private void onSelectedDeleted(int[] positions) {
      for (int position : positions) {
         this.entries.removeAt(position);
      }
      this.selection.setSelectionMode(false);
   }

   /**
    * itemId is the number given to each DialogBuilder.ListItem in showEntryMenu. Id 6 opens with
    * forceChooser true, so the chooser is shown even when a direct handler exists; ids not listed
    * do nothing.
    */
   private void onMenuItemClicked(int position, DownloadTask entry, AdapterView parent, View view, int index, long itemId) {
      switch ((int) itemId) {
         case 1:
            this.showRenameDialog(position);
            break;
         case 2:
            this.showRedownloadDialog(position);
            break;
         case 3:
            this.showEntryOptions(position);
            return;
         case 4:
            this.showEntryDescription(position);
            break;
         case 5:
            this.shareEntry(position);
            break;
         case 6:
            this.openEntry(this.entryAdapter.getItem(position), true);
            break;
         case 7:
            this.showImageHashDialog(entry.getId(), entry.getName());
            break;
         default:
            break;
      }
   }

   /**
    * Reached through recyclerView.post in scrollToEntry, so the redraw runs on the view's message
    * queue rather than inside the downloader callback.
    */
   private void notifyEntryChanged(int position) {
      this.entryAdapter.notifyItemChanged(position);
   }

   // Renames the file in place, or else moves it into a newly created file.
   private Uri renameFile(DownloadTask entry, String name, String mimeType) {
      if (FileUtils.renameFile(this.requireContext(), entry.getFileUri(), name)) {
         return entry.getFileUri();
      }
      // When in-place renaming fails, a new file with the requested name is created in the entry's
      // folder and the content moved into it; null tells the caller that neither route worked.
      Uri uri = FileUtils.createFile(this.requireContext(), entry.getPath(), name, mimeType);
      if (FileUtils.moveFile(this.requireContext(), entry.getFileUri(), uri)) {
         return uri;
      }
      return null;
   }

   /**
    * The stored name is taken from the resulting uri's display name rather than the typed text, so
    * the list shows what the file provider reports. The entry is then persisted and its row
    * rebound in full.
    */
   private void onFileRenamed(DownloadTask entry, String mimeType, Uri uri) {
      entry.setName(FileUtils.getDisplayName(this.requireContext(), uri));
      if (mimeType != null) {
         entry.setMimeType(mimeType);
      }
      entry.setFileUri(uri);
      this.recentStore.update(entry);
      this.refreshEntry(entry, false);
   }

   /**
    * The draggable flag is read by wantsTopInset, which treats missing arguments or a missing key
    * as true.
    */
   public static Bundle createArguments(boolean draggable) {
      Bundle args = new Bundle();
      args.putBoolean("draggable", draggable);
      return args;
   }

   /**
    * Entries for which StatusCodes.isWaiting holds are paused. Others go through updateTask: 1
    * persists the changed entry before resuming, 2 shows a popup and stops, 3 asks for folder
    * access and stops, and any other code resumes without a store update.
    */
   private void onEntryClicked(View view, DownloadTask entry) {
      if (StatusCodes.isWaiting(entry.getStatus())) {
         DownloadCommands.pauseDownload(this.requireContext(), entry.getId());
      } else {
         int result = DownloadHelper.updateTask(this.requireContext(), entry, this.currentPath);
         if (result == 1) {
            this.recentStore.update(entry);
         } else {
            if (result == 2) {
               UiMessages.showPopupRes(this.requireContext(), mark.viz.gp.R.string.str0110);
               return;
            }
            if (result == 3) {
               this.promptFolderAccess(entry);
               return;
            }
         }
         DownloadCommands.resumeDownload(this.requireContext(), entry.getId());
      }
   }

   /**
    * The entry argument is ignored; the adapter only needs the selection manager's answer for the
    * position to draw the selected state.
    */
   private boolean isItemSelectable(int position, DownloadTask entry) {
      return this.selection.isSelected(position);
   }

   /**
    * Dispatches on the TabItem ids created in setupSelectionActions. The select-all action
    * toggles: when every row is selected it deselects the whole range, otherwise it selects it,
    * e.g. 3 of 5 selected becomes 5 of 5; each row is then redrawn.
    */
   private void onActionClicked(View v, TabBar.TabItem item) {
      int id = item.getId();
      if (id == mark.viz.gp.R.id.id00af) {
         this.showAddLinkDialog();
      } else if (id == mark.viz.gp.R.id.id00b1) {
         this.selection.setSelectionMode(!this.selection.isSelectionMode());
      } else if (id == mark.viz.gp.R.id.id00b7) {
         int count = this.entryAdapter.getItemCount();
         if (count == 0) {
            return;
         }
         int selected = this.selection.getSelectedCount();
         if (selected == count) {
            this.selection.deselectRange(0, count);
         } else {
            this.selection.selectRange(0, count);
         }
         this.entryAdapter.notifyItemRangeChanged(0, count);
      } else if (id == mark.viz.gp.R.id.id00b0) {
         this.showDeleteSelectedDialog();
      }
   }

   /**
    * Each debounced search change reloads with clearSelection true, because selected positions
    * would point at other rows in the new list.
    */
   private void onSearchTextChanged(CharSequence text) {
      this.reloadEntries(true);
   }

   /**
    * In selection mode a tap toggles that row; outside it the entry opens with the direct intent
    * tried first.
    */
   private void onItemClicked(View v, int position) {
      if (this.selection.isSelectionMode()) {
         this.selection.toggleSelection(position);
         this.entryAdapter.notifyItemChanged(position);
         return;
      }
      this.openEntry(this.entries.get(position), false);
   }

   /**
    * Both branches consume the event: in selection mode the long press starts drag selection from
    * this row, otherwise it opens the entry menu anchored to the row.
    */
   private boolean onItemLongClicked(View v, int position) {
      if (this.selection.isSelectionMode()) {
         this.dragSelector.selectPosition(true, position);
         return true;
      }
      this.showEntryMenu(v, position);
      return true;
   }

   /**
    * An empty field or a name equal to the current one ignoring case does nothing. The mime type
    * comes from the text after the last separator character; a name without one, or with it only
    * at index 0, gets application/octet-stream.
    */
   private void onRenameConfirmed(DownloadTask entry, View view, DialogBuilder.DialogResult result) {
      if (ThemeUtils.hasEmptyEntry(result.edit, 1)) {
         return;
      }
      String name = result.edit[0];
      if (entry.getName().equalsIgnoreCase(name)) {
         return;
      }
      int index = name.lastIndexOf(46);
      String mimeType = index > 0 ? MimeTypes.getMimeTypeFromExtension(name.substring(index + 1), "application/octet-stream")
              : "application/octet-stream";
      // The rename runs on the io thread. A null uri from renameFile makes the Maybe complete
      // empty, so onFileRenamed runs only when a uri came back; the subscription is tied to the
      // view lifecycle owner.
      Maybe.fromCallable(() -> this.renameFile(entry, name, mimeType)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(this.getViewLifecycleOwner()))
              .subscribe(uri -> this.onFileRenamed(entry, mimeType, uri), Timber::e);
   }

   /**
    * Deletes all selected entries off the main thread and hands the positions that succeeded to
    * onSelectedDeleted.
    */
   private void deleteSelected(View view, DialogBuilder.DialogResult result) {
      Single.fromCallable(() -> this.deleteSelectedEntries(result)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(this.getViewLifecycleOwner())).subscribe(positions -> this.onSelectedDeleted(positions), Timber::e);
   }

   /**
    * When canKeepFile is false the file is deleted whatever the checkbox says; otherwise the
    * checkbox decides, unticked keeping the file.
    */
   private void toggleEntrySelection(boolean canKeepFile, DownloadTask entry, int position, View view, DialogBuilder.DialogResult result) {
      boolean deleteFile = !canKeepFile || result.checked;
      Single.fromCallable(() -> this.performDelete(entry, deleteFile)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(this.getViewLifecycleOwner())).subscribe(deleted -> this.onEntryDeleted(position, deleted), Timber::e);
   }

   /**
    * The entry is parked before the picker launches so onDocumentPicked can resume it; a launch
    * failure is only logged and the entry stays parked.
    */
   private void confirmFolderAccess(DownloadTask entry, Uri uri, View view, DialogBuilder.DialogResult result) {
      this.pendingEntry = entry;
      try {
         this.openDocumentLauncher.launch(uri);
      } catch (Exception e) {
         Timber.w(e);
      }
   }

   /**
    * Both fields must be present. The URL must pass both isValidUrl and isWebUrl, and an empty
    * name is derived from the URL with guessFileName before the mime type is read from its
    * extension.
    */
   private void onAddLinkConfirmed(View view, DialogBuilder.DialogResult result) {
      String[] inputs = result.edit;
      if (inputs == null || inputs.length < 2) {
         return;
      }
      String url = inputs[0];
      UrlHelper helper = UrlHelper.instance;
      if (!helper.isValidUrl(url) || !helper.isWebUrl(url)) {
         UiMessages.showPopupRes(this.requireContext(), mark.viz.gp.R.string.str008e);
         return;
      }
      String name = result.edit[1];
      if (name == null || name.isEmpty()) {
         name = DownloadUtils.guessFileName(url, null, null);
      }
      int index = name.lastIndexOf(46);
      String mimeType = index > 0 ? MimeTypes.getMimeTypeFromExtension(name.substring(index + 1), "application/octet-stream")
              : "application/octet-stream";
      // Builds a manual task aimed at currentPath; updateTask checks it before insertion, and
      // codes 2 and 3 return without inserting anything.
      DownloadTask task = new DownloadTask();
      task.setName(name);
      task.setPath(this.currentPath);
      task.setUrl(url);
      task.setManual(true);
      task.setFlags(8);
      task.setMimeType(mimeType);
      task.setPriority(90);
      int code = DownloadHelper.updateTask(this.requireContext(), task, this.currentPath);
      if (code == 2) {
         UiMessages.showPopupRes(this.requireContext(), mark.viz.gp.R.string.str0110);
         return;
      }
      if (code == 3) {
         this.promptFolderAccess(task);
         return;
      }
      // insert returns the new id and a non-positive id skips starting the download. If id0043 is
      // already checked the task is prepended directly; otherwise checking id0043 fires the filter
      // listener, which sets filterType to 0 and reloads the whole list.
      long id = this.recentStore.insert(task);
      task.setId(id);
      if (id > 0L) {
         DownloadCommands.resumeDownload(this.requireContext(), id);
         if (this.filterGroup.getCheckedRadioButtonId() == mark.viz.gp.R.id.id0043) {
            this.entries.add(0, task);
         } else {
            this.filterGroup.check(mark.viz.gp.R.id.id0043);
         }
         this.recyclerView.scrollToPosition(0);
      }
   }

   /**
    * Opens the file through the content resolver; decodeStream returns null for data it cannot
    * decode, and that null is what BarcodeImageDecoder then receives.
    */
   private Bitmap loadBitmap(DownloadTask task) throws FileNotFoundException {
      return BitmapFactory.decodeStream(this.requireContext().getContentResolver().openInputStream(task.getFileUri()));
   }

   /**
    * Stores the decoded text, or an empty string when nothing was found, so neither showEntryMenu
    * nor computeImageHash starts another decode for this id.
    */
   private void onThumbnailDecoded(long id, int generation, int position, Optional<String> result) {
      boolean present = result.isPresent();
      View view = null;
      String text = StringUtils.nullToEmpty(present ? result.get() : null);
      this.thumbnailUrls.put(id, text);
      WeakReference<DialogBuilder> reference = this.openMenu;
      DialogBuilder menu;
      if (reference == null) {
         menu = null;
      } else {
         menu = reference.get();
      }
      // Reopen the menu so it can offer the decoded text.
      if (!text.isEmpty() && this.thumbnailGeneration == generation && menu != null && menu.isShowing()) {
         // The menu is re-anchored to the row's current view; if the row has scrolled off screen
         // there is no view and the menu stays as it is. Otherwise showEntryMenu finds the showing
         // menu and replaces its items, now including the decoded-text item.
         RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
         if (layoutManager != null) {
            view = layoutManager.findViewByPosition(position);
         }
         if (view == null) {
            return;
         }
         this.showEntryMenu(view, position);
      }
   }

   /**
    * An existing file is deleted first. If that fails and the entry's folder differs from
    * currentPath, the entry is moved to currentPath and continues; if it fails in the same folder
    * nothing happens. A missing file proceeds straight to updateTask.
    */
   private void onRedownloadConfirmed(DownloadTask entry, View view, DialogBuilder.DialogResult result) {
      boolean exists = FileUtils.exists2(this.requireContext(), entry.getFileUri());
      boolean proceed = true;
      if (exists) {
         boolean deleted = FileUtils.delete2(this.requireContext(), entry.getFileUri());
         if (!deleted && !this.currentPath.equals(entry.getPath())) {
            entry.setPath(this.currentPath);
         } else {
            proceed = deleted;
         }
      }
      if (proceed) {
         int code = DownloadHelper.updateTask(this.requireContext(), entry, this.currentPath);
         if (code == 2) {
            UiMessages.showPopupRes(this.requireContext(), mark.viz.gp.R.string.str0110);
            return;
         }
         if (code == 3) {
            this.promptFolderAccess(entry);
            return;
         }
         this.recentStore.update(entry);
         DownloadCommands.redownload(this.requireContext(), entry.getId());
      }
   }

   /**
    * Runs on the io thread for reloadEntries: merges the manager's entries, the scanned files and
    * the system downloads, keeps those passing matchesFilter, then sorts.
    */
   private List queryEntries(String query) {
      List all = new ArrayList<>();
      all.addAll(this.recentStore.getAll());
      all.addAll(DownloadScanner.listDownloads(this.requireContext(), DownloadScanner.filesPath));
      all.addAll(this.folderLoader.queryAll());
      List<DownloadTask> matches = new ArrayList<>();
      for (DownloadTask entry : (List<DownloadTask>) all) {
         if (this.matchesFilter(entry, query)) {
            matches.add(entry);
         }
      }
      // Newest first, ties broken by id.
      Collections.sort(matches, (first, second) -> {
         // Comparing the sign of the long difference avoids the overflow a cast to int could
         // cause; e.g. first created at 200 and second at 100 gives diff -100, so first sorts
         // ahead.
         long diff = second.getCreatedAt() - first.getCreatedAt();
         if (diff == 0L) {
            diff = second.getId() - first.getId();
         }
         return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
      });
      return matches;
   }

   private void styleSearchField(EditText text) {
      ViewStyles.styleEditText(text);
      text.setTextSize(0, app.ui.theme.ThemeDrawables.getMediumSize(this.requireContext()));
      text.setTextColor(ThemeUtils.resolveThemeData(this.requireContext(), mark.viz.gp.R.attr.attr0027));
      text.setHintTextColor(ThemeUtils.resolveThemeData(this.requireContext(), mark.viz.gp.R.attr.attr0026));
      text.setCompoundDrawablePadding(ViewUtils.dpToPx(this.requireContext(), 12.0F));
      text.setHint(mark.viz.gp.R.string.str02c4);
      text.setInputType(1);
      text.setImeOptions(6);
      ViewUtils.addClearButton(text, ThemeDrawables.getIcon(this.requireContext(), mark.viz.gp.R.drawable.draw002a, mark.viz.gp.R.string.str032b));
      ViewStyles.styleEditText(text);
      ViewStyles.applyAccent(text);
   }

   /**
    * Selection mode survives a reload only when the new list has rows; with clearSelection set,
    * stale positions are dropped before the list contents are replaced.
    */
   private void onEntriesLoaded(boolean clearSelection, List list) {
      SelectionManager manager = this.selection;
      manager.setSelectionMode(manager.isSelectionMode() && !list.isEmpty());
      if (clearSelection && this.selection.isSelectionMode()) {
         this.selection.clearSelection();
      }
      this.entries.replaceAll(list);
   }

   /**
    * Each radio id is mapped to a filterType by the listener set in onViewCreated; the order here
    * is the display order, and id0043, which maps to 0, starts checked.
    */
   private void setupFilterOptions(FilterGroup filterGroup) {
      List<FilterGroup.Filter> items = new ArrayList<>();
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id0043, this.getString(mark.viz.gp.R.string.str0112)));
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id0047, this.getString(mark.viz.gp.R.string.str0116)));
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id0045, this.getString(mark.viz.gp.R.string.str0114)));
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id0044, this.getString(mark.viz.gp.R.string.str0113)));
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id0048, this.getString(mark.viz.gp.R.string.str0117)));
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id004a, this.getString(mark.viz.gp.R.string.str0119)));
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id0046, this.getString(mark.viz.gp.R.string.str0115)));
      items.add(new FilterGroup.Filter(mark.viz.gp.R.id.id0049, this.getString(mark.viz.gp.R.string.str0118)));
      filterGroup.setFilters(items);
      filterGroup.check(mark.viz.gp.R.id.id0043);
   }

   private void onPermissionResult() {
      this.flushPendingEntry();
   }

   /**
    * The loader is unregistered with the view; onViewCreated builds and registers a new one for
    * the next view.
    */
   @Override
   public void onDestroyView() {
      this.folderLoader.unregister(this.requireContext());
      super.onDestroyView();
   }

   @Override
   public void onProgress(DownloadTask task, long current, long total) {
      this.refreshEntry(task, true);
   }

   /**
    * Paired with the registrations in onResume, so progress callbacks stop arriving while the
    * fragment is paused.
    */
   @Override
   public void onPause() {
      this.recentStore.unregisterListener(this);
      this.recentStore.unregisterObserver(this);
      super.onPause();
   }

   /**
    * The trimmed query is captured on the main thread before the io work starts; the sorted result
    * arrives back on the main thread, tied to the view lifecycle owner.
    */
   public final void reloadEntries(boolean clearSelection) {
      String query = this.searchField.getText().toString().trim();
      Single.fromCallable(() -> this.queryEntries(query)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(this.getViewLifecycleOwner()))
              .subscribe(list -> this.onEntriesLoaded(clearSelection, list), Timber::e);
   }

   public final void updateEmptyState(boolean isEmpty) {
      // Returns early when visibility already matches, e.g. isEmpty true while listContainer is
      // already GONE, so the bar is not updated again.
      if (isEmpty == (listContainer.getVisibility() == View.GONE)) {
         return;
      }
      selectModeAction.setDisabled(isEmpty);
      selectionBar.updateItem(selectModeAction);
      if (isEmpty) {
         listContainer.setVisibility(View.GONE);
         emptyView.setVisibility(View.VISIBLE);
         // With a type filter active the filter row stays visible on an empty result, so the user
         // can still switch to another filter.
         if (filterType == 0) {
            filterGroup.setVisibility(View.GONE);
         }
      } else {
         listContainer.setVisibility(View.VISIBLE);
         emptyView.setVisibility(View.GONE);
         filterGroup.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Below API 24 PermissionHelper.ensurePermission(this, 0) must succeed first, and only entries
    * passing StatusCodes.isInformational are opened. The direct intent is tried unless
    * forceChooser is set, then a chooser; a PDF on API 21 and above falls back to PdfFragment, and
    * anything else ends in a popup.
    */
   public final void openEntry(DownloadTask entry, boolean forceChooser) {
      int sdk = Build.VERSION.SDK_INT;
      boolean opened = false;
      if ((sdk >= 24 || PermissionHelper.ensurePermission(this, 0)) && entry != null && StatusCodes.isInformational(entry.getStatus())) {
         if (!FileUtils.exists2(this.requireContext(), entry.getFileUri())) {
            UiMessages.showPopupRes(this.requireContext(), mark.viz.gp.R.string.str0164);
            return;
         }

         if (!forceChooser) {
            Intent intent = IntentUtils.buildOpenFileIntent(entry);
            opened = IntentUtils.tryStartActivity(this.requireContext(), intent);
         }

         if (!opened) {
            Intent intent = Intent.createChooser(IntentUtils.buildOpenFileIntent(entry), entry.getName());
            opened = IntentUtils.tryStartActivity(this.requireContext(), intent);
         }

         if (!opened) {
            if (sdk >= 21 && "application/pdf".equals(entry.getMimeType())) {
               FragmentUtils.replaceWithArgs(this, PdfFragment.class, BundleBuilder.create().putString("pdfPath", entry.getFileUri().toString()).putString("pdfName", entry.getName()).getBundle());
               return;
            }
            UiMessages.showPopupRes(this.requireContext(), mark.viz.gp.R.string.str023d);
         }
      }
   }

   /**
    * Only entries passing StatusCodes.isInformational can be renamed; the field is prefilled with
    * the current name.
    */
   public final void showRenameDialog(int position) {
      DownloadTask entry = this.entries.get(position);
      if (!StatusCodes.isInformational(entry.getStatus())) {
         return;
      }

      DialogBuilder.create(this.requireContext()).setTitle(this.getString(mark.viz.gp.R.string.str0291)).addEditText(1, entry.getName(), entry.getName(), 1).configureEditText(1, view -> {
         EditText edit = (EditText) view;
         edit.setSelectAllOnFocus(true);
         edit.setOnFocusChangeListener((focusView, hasFocus) -> {
            if (hasFocus) {
               String name = edit.getText().toString();
               int index = name.lastIndexOf(".");
               // Select only the base name when the text ends in a short extension.
               if (index != -1 && name.length() - index < 7) {
                  // e.g. report.pdf: the dot is at 6 and the length is 10, and 4 is below 7, so
                  // only report is selected.
                  edit.setSelection(0, index);
               } else {
                  edit.selectAll();
               }
            }
         });
      }).setPositiveButton(android.R.string.ok, (view, result) -> onRenameConfirmed(entry, view, result)).setNeutralButton(android.R.string.cancel, null).show();
   }

   /**
    * Registers for progress and reloads on every resume, keeping the selection so rows chosen
    * before pausing stay chosen.
    */
   @Override
   public void onResume() {
      super.onResume();
      this.recentStore.registerListener(this);
      this.recentStore.registerObserver(this);
      this.reloadEntries(false);
   }

   /**
    * Shown only in selection mode with at least one row selected; the checkbox result reaches
    * deleteSelectedEntries and controls file deletion for finished entries.
    */
   public final void showDeleteSelectedDialog() {
      if (this.selection.isSelectionMode() && this.selection.getSelectedCount() > 0) {
         DialogBuilder.create(this.requireContext()).setTitle2(mark.viz.gp.R.string.str0013).setMessage(this.getString(mark.viz.gp.R.string.str01f6, this.selection.getSelectedCount()))
                 .setCheckbox(this.getString(mark.viz.gp.R.string.str01f2), false).setPositiveButton(android.R.string.ok, (view, result) -> deleteSelected(view, result))
                 .setNeutralButton(android.R.string.cancel, null).show();
      }
   }

   @Override
   public void setupRecycler() {
      if (this.wantsTopInset()) {
         super.setupRecycler();
      }
   }

   /**
    * DownloadEntry items and entries failing StatusCodes.isInformational have no keep-file
    * checkbox and get a different message; all others may keep their file.
    */
   public final void showEntryOptions(int position) {
      DownloadTask entry = this.entries.get(position);
      boolean canKeepFile;
      if (StatusCodes.isInformational(entry.getStatus()) && !(entry instanceof DownloadEntry)) {
         canKeepFile = true;
      } else {
         canKeepFile = false;
      }
      DialogBuilder dialog = DialogBuilder.create(this.requireContext()).setTitle2(mark.viz.gp.R.string.str0013)
              .setMessage(canKeepFile ? mark.viz.gp.R.string.str01f3 : mark.viz.gp.R.string.str01f4);
      String checkBoxText = canKeepFile ? this.getString(mark.viz.gp.R.string.str01f2) : null;
      // An effectively final copy is needed because canKeepFile is assigned in two branches and
      // the button lambda captures it.
      boolean keepFileOption = canKeepFile;
      dialog.setCheckbox(checkBoxText, false).setPositiveButton(android.R.string.ok, (view, result) -> toggleEntrySelection(keepFileOption, entry, position, view, result)).setNeutralButton(android.R.string.cancel, null)
              .show();
   }

   @Override
   public boolean wantsTopInset() {
      return this.getArguments() == null || this.getArguments().getBoolean("draggable", true);
   }

   public final void promptFolderAccess(DownloadTask entry) {
      this.pendingEntry = null;
      if (this.currentPath.startsWith("content://")) {
         Uri uri = Uri.parse(this.currentPath);
         DialogBuilder.create(this.requireContext())
                 .setTitle(this.getString(mark.viz.gp.R.string.str039c))
                 .setMessage(this.getString(mark.viz.gp.R.string.str0201))
                 .setPositiveButton(android.R.string.ok, (view, result) -> confirmFolderAccess(entry, uri, view, result))
                 .setNeutralButton(android.R.string.cancel, null)
                 .show();
      } else {
         int sdk = Build.VERSION.SDK_INT;
         if (sdk >= 23 && sdk < 29) {
            this.pendingEntry = entry;
            try {
               this.storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            } catch (Exception e) {
               Timber.w(e);
            }
         }
      }
   }

   public final void showAddLinkDialog() {
      DialogBuilder.create(this.requireContext()).setTitle2(mark.viz.gp.R.string.str0022).addEditText(0, "https://", mark.viz.gp.R.string.str0196, 1)
              .addEditText(1, "", mark.viz.gp.R.string.str0167, 1).setPositiveButton(mark.viz.gp.R.string.str0016, (view, result) -> onAddLinkConfirmed(view, result))
              .setNeutralButton(android.R.string.cancel, null).show();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Registering against the view lifecycle owner removes the callback when the view is
      // destroyed.
      this.requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), this.backCallback);
      Drawable clearIcon = ThemeDrawables.getIcon(this.requireContext(), mark.viz.gp.R.drawable.draw002a, mark.viz.gp.R.string.str032b);
      if (clearIcon != null) {
         DrawableUtils.setTint(clearIcon, ThemeUtils.resolveThemeData(this.requireContext(), mark.viz.gp.R.attr.attr0023));
      }
      ViewUtils.addClearButton(this.searchField, clearIcon);
      // skip(1) drops the first emission and the 100 ms debounce collapses a burst of keystrokes
      // into one reload.
      TextViewObservables.textChanges(this.searchField).skip(1L).debounce(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(this.getViewLifecycleOwner()))
              .subscribe(text -> this.onSearchTextChanged(text), Timber::w);
      // Maps the checked id to a filterType; an unrecognised id keeps the current type, and a
      // reload happens only when the type actually changes.
      this.filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            int type = RecentFilesFragment.this.filterType;
            if (checkedId == mark.viz.gp.R.id.id0043) {
               type = 0;
            } else if (checkedId == mark.viz.gp.R.id.id0044) {
               type = 3;
            } else if (checkedId == mark.viz.gp.R.id.id0045) {
               type = 5;
            } else if (checkedId == mark.viz.gp.R.id.id0047) {
               type = 6;
            } else if (checkedId == mark.viz.gp.R.id.id0048) {
               type = 7;
            } else if (checkedId == mark.viz.gp.R.id.id004a) {
               type = 2;
            } else if (checkedId == mark.viz.gp.R.id.id0049) {
               type = 8;
            } else if (checkedId == mark.viz.gp.R.id.id0046) {
               type = 1;
            }
            if (type != RecentFilesFragment.this.filterType) {
               RecentFilesFragment.this.filterType = type;
               RecentFilesFragment.this.reloadEntries(true);
            }
         }
      });

      // Completion and change callbacks both redraw the matching system-download row through
      // scrollToEntry.
      this.folderLoader = new SystemDownloader(this.requireContext(), new SystemDownloader.DownloadListener() {
         @Override
         public void onDownloadComplete(long entryId) {
            RecentFilesFragment.this.scrollToEntry(entryId);
         }

         @Override
         public void onDownloadChanged(long entryId) {
            RecentFilesFragment.this.scrollToEntry(entryId);
         }
      });
      this.folderLoader.register(this.requireContext());
      this.recentStore = DownloadEngine.getManager(this.requireContext());

      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
      SimpleItemAnimator animator = new DefaultItemAnimator();
      // Change animations are off so the frequent progress notifications redraw rows in place
      // instead of cross-fading them.
      animator.setSupportsChangeAnimations(false);
      this.recyclerView.setItemAnimator(animator);

      this.headerDecor.setLabelFormatter(new ContextDateLabelFormatter(this.requireContext()));

      // The decoration asks headerDecor for the section of each position, so headerDecor must be
      // kept in step with entries, which observeEntries does.
      StickyHeaderDecoration header = new StickyHeaderDecoration(this.requireContext(), this.headerDecor::getHeaderForPosition);
      header.setHeaderColor(ThemeUtils.resolveThemeData(this.requireContext(), mark.viz.gp.R.attr.attr0008));
      header.setRoundedMode(1);
      header.setBubbleInset(ViewUtils.dpToPx(this.requireContext(), 6.0F));
      this.recyclerView.addItemDecoration(header);

      this.entries = new ObservableList<>();
      this.selection = new SelectionManager();
      this.selection.setListener(new SelectionManager.SelectionListener() {
         @Override
         public void onSelectionCountChanged(int count) {
            // An empty adapter never counts as all selected, so the action keeps its select-all
            // label when there are no rows.
            boolean allSelected = RecentFilesFragment.this.entryAdapter.getItemCount() > 0 &&
                    RecentFilesFragment.this.entryAdapter.getItemCount() == count;

            RecentFilesFragment.this.selectAllAction.setText(RecentFilesFragment.this.getString(allSelected ? mark.viz.gp.R.string.str008d : mark.viz.gp.R.string.str02cd));
            RecentFilesFragment.this.deleteAction.setDisabled(count <= 0);
            RecentFilesFragment.this.deleteAction.setSelected(count > 0);
            // With a positive count the delete label includes the count; at zero it falls back to
            // the plain label and the action is disabled.
            RecentFilesFragment.this.deleteAction.setText(count == 0 ? RecentFilesFragment.this.getString(mark.viz.gp.R.string.str0013) : RecentFilesFragment.this.getString(mark.viz.gp.R.string.str00e2, Integer.valueOf(count)));
            RecentFilesFragment.this.selectionBar.updateItems(RecentFilesFragment.this.selectAllAction, RecentFilesFragment.this.deleteAction);
         }

         @Override
         public void onSelectionModeChanged(boolean selectionMode) {
            RecentFilesFragment.this.entryAdapter.setSelectionMode(selectionMode);
            RecentFilesFragment.this.entryAdapter.notifyDataSetChanged();
            RecentFilesFragment.this.updateActionBar(selectionMode);
            if (selectionMode) {
               // Entering selection mode refreshes the select-all and delete labels for the
               // current count.
               this.onSelectionCountChanged(RecentFilesFragment.this.selection.getSelectedCount());
            }
         }
      });

      // The adapter is built over entries.getItems(); change notifications reach it through the
      // listener installed by observeEntries.
      this.entryAdapter = new DownloadListAdapter(this.entries.getItems());
      this.entryAdapter.setClickListener((v, pos) -> onItemClicked(v, pos));
      this.entryAdapter.setLongClickListener((v, pos) -> onItemLongClicked(v, pos));
      this.entryAdapter.setItemClickListener((v, entry) -> onEntryClicked(v, entry));
      this.entryAdapter.setSelectionChecker((pos, entry) -> this.isItemSelectable(pos, entry));
      this.recyclerView.setAdapter(this.entryAdapter);
      // Drag selection goes through this store: setSelected redraws a row only when the manager
      // reports a state change, and canSelect blocks drag selection outside selection mode.
      SelectionStore store = new SelectionStore() {
         @Override
         public boolean isSelected(int position) {
            return RecentFilesFragment.this.selection.isSelected(position);
         }

         @Override
         public void setSelected(int position, boolean selected) {
            if (RecentFilesFragment.this.selection.setSelected(position, selected)) {
               RecentFilesFragment.this.entryAdapter.notifyItemChanged(position);
            }
         }

         @Override
         public boolean canSelect(int position) {
            return RecentFilesFragment.this.selection.isSelectionMode();
         }
      };
      this.dragSelector = new DragSelectTouchListener(this.requireContext(), store);
      // The edge width sign follows layout direction: positive for right-to-left, negative
      // otherwise.
      this.dragSelector.setEdgeWidth(ViewUtils.dpToPx(this.requireContext(), LocaleUtils.isRtl(this.requireContext()) ? 48.0F : -48.0F));
      this.dragSelector.setListener(new DragSelectTouchListener.ModeListener() {
         @Override
         public void onSelectingChanged(boolean selecting) {
            // Swipe gestures of the hosting container are turned off while a drag selection is
            // running so both do not react to the same movement.
            RecentFilesFragment.this.setSwipeGestureEnabled(!selecting);
         }

         @Override
         public void onAutoScrollChanged(boolean scrolling) {}
      });
      this.recyclerView.addOnItemTouchListener(this.dragSelector);
      // The listener is added before the first reload so the loaded list reaches the adapter and
      // headers.
      this.observeEntries();
      this.reloadEntries(true);

      // currentPath is read here for later actions; the reload started above does not depend on
      // it.
      this.currentPath = AppComponent2.getReaderSettings().getCurrentPath();
      this.selectionBar.setOnActionClickListener((v, item) -> onActionClicked(v, item));
   }

   // Decodes small image files in the background so the menu can offer their text.
   public final void computeImageHash(int position) {
      if (position >= 0 && position < this.entries.size()) {
         DownloadTask entry = this.entries.get(position);
         // A row qualifies when it has no stored result yet, passes StatusCodes.isInformational,
         // has an image/ mime type and a total size of at most 204800 bytes.
         if (this.thumbnailUrls.get(entry.getId()) == null && StatusCodes.isInformational(entry.getStatus()) && entry.getMimeType() != null && entry.getTotalSize() <= 204800L
                 && entry.getMimeType().startsWith("image/")) {
            long id = entry.getId();
            int generation = ++this.thumbnailGeneration;
            Single.fromCallable(() -> this.loadBitmap(entry)).map(bitmap -> {
               String text = BarcodeImageDecoder.decode(bitmap);
               // The bitmap is recycled on the io thread right after decoding, before the result
               // is handed to the main thread.
               if (bitmap != null && !bitmap.isRecycled()) {
                  bitmap.recycle();
               }
               return Optional.ofNullable(text);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(this.getViewLifecycleOwner())).subscribe(result -> this.onThumbnailDecoded(id, generation, position, result), Timber::w);
         }
      }
   }

   @Override
   public void onProgressInt(DownloadTask task, int state, int value) {
      this.refreshEntry(task, false);
   }

   @Override
   public View createContentView(LayoutInflater inflater, ViewGroup group) {
      this.searchField = (EditText) new ViewAnchor<>(new EditText(this.requireContext()), new FrameLayout.LayoutParams(-1, -2))
              .setHorizontalMargin(ViewUtils.dpToPx(this.requireContext(), 14.0F)).setTopMargin(ViewUtils.dpToPx(this.requireContext(), 10.0F)).setBottomMargin(ViewUtils.dpToPx(this.requireContext(), 4.0F))
              .setPaddingHorizontal(ViewUtils.dpToPx(this.requireContext(), 16.0F)).setPaddingVertical(ViewUtils.dpToPx(this.requireContext(), 10.0F)).setBackgroundRes(mark.viz.gp.R.drawable.draw0000)
              .apply(text -> styleSearchField(text)).getView();
      HorizontalScrollView scrollView = (HorizontalScrollView) new ViewAnchor<>(new HorizontalScrollView(this.requireContext()),
              new FrameLayout.LayoutParams(-1, ViewUtils.dpToPx(this.requireContext(), 36.0F))).apply(scroll -> {
         scroll.setHorizontalScrollBarEnabled(false);
         scroll.setVerticalScrollBarEnabled(false);
      }).getView();
      this.filterGroup = (RadioGroup) new ViewAnchor<>(new FilterGroup(this.requireContext()), new FrameLayout.LayoutParams(-1, -1))
              .setPaddingHorizontal(ViewUtils.dpToPx(this.requireContext(), 12.0F)).setPaddingVerticalUnit(1, 2).apply(filters -> setupFilterOptions(filters)).getView();
      this.listContainer = (FrameLayout) new ViewAnchor<>(new FrameLayout(this.requireContext()), new LinearLayout.LayoutParams(-1, 0)).setWeight(1.0F).getView();
      this.recyclerView = (RecyclerView) new ViewAnchor<>(new RecyclerView(this.requireContext()), new FrameLayout.LayoutParams(-1, -1)).apply(list -> {
         ViewStyles.applyFastScroll(list);
         ViewStyles.applyOverScrollMode(list);
      }).getView();
      this.emptyView = new ViewAnchor<>(new TextView(this.requireContext()), new LinearLayout.LayoutParams(-1, 0)).setWeight(1.0F).apply(text -> styleEmptyView(text))
              .getView();
      this.selectionBar = (TabBar) new ViewAnchor<>(new TabBar(this.requireContext()), new FrameLayout.LayoutParams(-1, -2)).setGravity(80).apply(bar -> setupSelectionActions(bar)).getView();
      LinearLayout layout = (LinearLayout) new ViewAnchor<>(new LinearLayout(this.requireContext()),
              new FrameLayout.LayoutParams(-1, -1)).apply(root -> root.setOrientation(1)).getView();
      layout.addView(this.searchField);
      scrollView.addView(this.filterGroup);
      layout.addView(scrollView);
      this.listContainer.addView(this.recyclerView);
      layout.addView(this.listContainer);
      layout.addView(this.emptyView);
      layout.addView(this.selectionBar);
      return layout;
   }

   /**
    * Confirmation leads to onRedownloadConfirmed, which may delete the existing file before
    * restarting the transfer.
    */
   public final void showRedownloadDialog(int position) {
      DownloadTask entry = this.entries.get(position);
      DialogBuilder.create(this.requireContext()).setTitle2(mark.viz.gp.R.string.str002c).setMessage(this.getString(mark.viz.gp.R.string.str01ff, entry.getName()))
              .setPositiveButton(android.R.string.ok, (view, result) -> onRedownloadConfirmed(entry, view, result)).setNeutralButton(android.R.string.cancel, null).show();
   }

   @Override
   public void configureHeader(TopBar titleBar) {
      super.configureHeader(titleBar);
      MenuItemHelper.setupItem(titleBar, this.getString(mark.viz.gp.R.string.str0017));
   }

   /**
    * Code 2 shows a popup and code 3 returns, both leaving pendingEntry parked; code 1 persists
    * the entry. Any code other than 2 and 3 then resumes the download and clears pendingEntry.
    */
   public final void flushPendingEntry() {
      if (this.pendingEntry == null) {
         return;
      }
      int code = DownloadHelper.updateTask(this.requireContext(), this.pendingEntry, this.currentPath);
      if (code == 2) {
         UiMessages.showPopupRes(this.requireContext(), mark.viz.gp.R.string.str0110);
         return;
      }
      if (code == 3) {
         return;
      }
      if (code == 1) {
         this.recentStore.update(this.pendingEntry);
      }
      DownloadCommands.resumeDownload(this.requireContext(), this.pendingEntry.getId());
      this.pendingEntry = null;
   }

   /**
    * Swaps between the normal layout, showing add-link, and the selection layout, showing
    * select-all and delete, while relabelling the select-mode action.
    */
   public final void updateActionBar(boolean selectionMode) {
      this.selectModeAction.setText(this.getString(selectionMode ? mark.viz.gp.R.string.str0109 : mark.viz.gp.R.string.str0018));
      this.selectAllAction.setHidden(!selectionMode);
      this.deleteAction.setHidden(!selectionMode);
      this.addLinkAction.setHidden(selectionMode);
      this.selectionBar.updateItems(this.selectModeAction, this.selectAllAction, this.deleteAction, this.addLinkAction);
   }

   /**
    * Requires PermissionHelper.ensurePermission(this, 2); when sharing the file fails and a URL is
    * known, the URL text is shared instead.
    */
   public final void shareEntry(int position) {
      if (!PermissionHelper.ensurePermission(this, 2)) {
         return;
      }
      DownloadTask entry = this.entries.get(position);
      if (!IntentUtils.shareFile(this.requireContext(), entry.getFileUri(), entry.getMimeType()) && entry.getUrl() != null && !entry.getUrl().isEmpty()) {
         IntentUtils.shareText(this.requireContext(), entry.getUrl());
      }
   }

   /**
    * Shows the stored decoded text; the neutral button opens it when UrlHelper accepts it as a
    * URL, otherwise copies it.
    */
   public final void showImageHashDialog(long id, String title) {
      String text = this.thumbnailUrls.get(id);
      if (text != null && !text.isEmpty()) {
         DialogBuilder dialog = DialogBuilder.create(this.requireContext()).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null);
         int buttonText;
         View.OnClickListener listener;
         if (UrlHelper.instance.isValidUrl(text)) {
            buttonText = mark.viz.gp.R.string.str0234;
            listener = view -> openScannedLink(text, view);
         } else {
            buttonText = mark.viz.gp.R.string.str0011;
            listener = view -> copyScannedText(text, view);
         }
         dialog.setNeutralButton(buttonText, listener);
         dialog.show();
      }
   }

   /**
    * Items depend on the entry: open and rename for StatusCodes.isInformational entries;
    * redownload only for non-waiting entries of neither scanner nor system kind with a URL; URL
    * copy whenever a URL exists. Share and delete are added to every menu.
    */
   public final void showEntryMenu(View view, int position) {
      List items = new ArrayList<>();
      DownloadTask entry = this.entries.get(position);
      int status = entry.getStatus();
      if (StatusCodes.isInformational(status)) {
         items.add(new DialogBuilder.ListItem(6, this.getString(mark.viz.gp.R.string.str0241)));
         items.add(new DialogBuilder.ListItem(1, this.getString(mark.viz.gp.R.string.str0291)));
      }
      if (!StatusCodes.isWaiting(status) && !(entry instanceof DownloadInfo) && !(entry instanceof DownloadEntry) && entry.getUrl() != null && !entry.getUrl().isEmpty()) {
         items.add(new DialogBuilder.ListItem(2, this.getString(mark.viz.gp.R.string.str002c)));
      }
      if (entry.getUrl() != null && !entry.getUrl().isEmpty()) {
         items.add(new DialogBuilder.ListItem(4, this.getString(mark.viz.gp.R.string.str000f)));
      }
      // A missing key starts a background decode whose completion can refresh this menu; an empty
      // stored value means a decode found nothing, so no item is added.
      String decoded = this.thumbnailUrls.get(entry.getId());
      if (decoded != null) {
         if (!decoded.isEmpty()) {
            items.add(new DialogBuilder.ListItem(7, this.getString(mark.viz.gp.R.string.str02b4)));
         }
      } else {
         this.computeImageHash(position);
      }
      items.add(new DialogBuilder.ListItem(5, this.getString(mark.viz.gp.R.string.str0032)));
      items.add(new DialogBuilder.ListItem(3, this.getString(mark.viz.gp.R.string.str0013)));
      WeakReference<DialogBuilder> reference = this.openMenu;
      DialogBuilder menu;
      if (reference == null) {
         menu = null;
      } else {
         menu = reference.get();
      }
      // A menu that is still showing gets its items replaced in place, which is how a decode
      // finishing while it is open adds its item.
      if (menu != null && menu.isShowing()) {
         menu.updateItems(items);
         return;
      }
      DialogBuilder newMenu = DialogBuilder.create(this.requireContext()).setListItems(items, (parent, itemView, index, itemId) -> onMenuItemClicked(position, entry, parent, itemView, index, itemId));
      this.openMenu = new WeakReference<>(newMenu);
      newMenu.showAsDropDown(view);
   }

   /**
    * Only containers using top inset take part; the GestureHost is looked up by
    * ViewUtils.containerId and skipped when absent.
    */
   public final void setSwipeGestureEnabled(boolean enabled) {
      if (!this.wantsTopInset()) {
         return;
      }
      GestureHost host = (GestureHost) this.requireView().findViewById(ViewUtils.containerId);
      if (host != null) {
         host.setGestureEnabled(enabled);
      }
   }

   /**
    * Despite the name, nothing scrolls: the row is redrawn only when a DownloadInfo row with this
    * id is in entries and folderLoader still returns a record for it.
    */
   public final void scrollToEntry(long entryId) {
      if (this.entryAdapter != null && this.recyclerView != null) {
         int position = this.indexOfEntry(entryId, true);
         if (position == -1) {
            return;
         }
         if (this.folderLoader.queryById(entryId) == null) {
            return;
         }
         this.recyclerView.post(() -> this.notifyEntryChanged(position));
      }
   }

   /**
    * Only rows that are not DownloadInfo are matched. progressOnly passes payload 1 so the adapter
    * can bind a partial update; null asks for a full rebind.
    */
   public final void refreshEntry(DownloadTask task, boolean progressOnly) {
      if (task != null && this.recyclerView != null && this.entryAdapter != null) {
         int position = this.indexOfEntry(task.getId(), false);
         if (position == -1) {
            return;
         }
         this.entries.set(position, task, progressOnly ? Integer.valueOf(1) : null);
      }
   }

   /**
    * Copies the entry's URL with a confirmation message; entries without a URL do nothing.
    */
   public final void showEntryDescription(int position) {
      DownloadTask entry = this.entries.get(position);
      if (entry.getUrl() != null && !entry.getUrl().isEmpty()) {
         UiMessages.copyWithMessage(this.requireContext(), entry.getUrl(), this.getString(mark.viz.gp.R.string.str03aa));
      }
   }

   /**
    * Three kinds are handled: DownloadEntry through DownloadScanner, DownloadInfo through
    * folderLoader.forgetDownload, counted as deleted, and all others through recentStore. For the
    * last kind the file goes only on request, and the notification is cancelled 500 ms later
    * through the list view's handler, since this method can run on the io thread.
    */
   public final boolean deleteEntry(DownloadTask entry, boolean deleteFile) {
      boolean isSystemDownload = entry instanceof DownloadInfo;
      boolean deleted;
      if (entry instanceof DownloadEntry) {
         deleted = DownloadScanner.deleteFile(this.requireContext(), entry);
      } else if (isSystemDownload) {
         this.folderLoader.forgetDownload(entry.getId(), deleteFile);
         deleted = true;
      } else {
         deleted = this.recentStore.delete(entry.getId());
         if (deleted) {
            if (deleteFile) {
               FileUtils.delete2(this.requireContext(), entry.getFileUri());
            }
            DownloadNotifier notifier = DownloadNotifier.getInstance(this.requireContext());
            this.recyclerView.postDelayed(() -> {
               if (notifier != null) {
                  notifier.cancelNotification(entry.getId());
               }
            }, 500L);
         }
      }
      return deleted;
   }

   /**
    * The type comes from the name's extension alone, not from the stored mime type. The search is
    * a case-sensitive substring match, and an empty or null query, or a null name, passes.
    */
   public final boolean matchesFilter(DownloadTask entry, String query) {
      if (this.filterType != 0) {
         int index = entry.getName().lastIndexOf(46);
         String extension = "";
         String mimeType;
         if (index > 0) {
            extension = entry.getName().substring(index + 1).toLowerCase(Locale.ROOT);
            mimeType = MimeTypes.getMimeTypeFromExtension(extension, "");
         } else {
            mimeType = "";
         }
         int type = this.detectFileType(extension, mimeType);
         if (this.filterType != type) {
            return false;
         }
      }
      return query == null || query.isEmpty() || entry.getName() == null || entry.getName().contains(query);
   }

   public final int detectFileType(String extension, String mimeType) {
      // An empty extension also means an empty mime type here, so any name without a usable
      // extension gives 8.
      if (TextUtils.isEmpty(extension) && TextUtils.isEmpty(mimeType)) {
         return 8;
      } else if (mimeType.startsWith("audio/")) {
         return 1;
      } else if (mimeType.startsWith("video/")) {
         return 2;
      } else if (mimeType.startsWith("image/")) {
         return 7;
      } else if (!extension.equals("apk") && !extension.equals("xapk")) {
         // Commas around the list entries and around the extension force whole-entry matches, e.g.
         // js matches ,js, but not inside ,json,. An extension of tar with an empty mime type
         // skips every earlier branch, misses this list, and gives 5.
         if (!mimeType.startsWith("text/") && (extension.isEmpty() || !((",mht,docx,doc,xml,xul,xls,xlsx,json,jsonld,epub,js,pdf,ppt,pptx,ts,azw,rtf,odp,ods,odt,sh,php,py,").contains("," + extension + ",")))) {
            return !extension.isEmpty() && ",zip,rar,gz,7z,tar,gtar,bz,bz2,xz,lzma,z,arj,cab,lzh,iso,jar,ace,tgz,".contains("," + extension + ",") ? 5 : 8;
         } else {
            return 6;
         }
      } else {
         return 3;
      }
   }

   /**
    * A linear scan that matches an id only among rows of the requested kind, DownloadInfo or not,
    * so equal ids from different sources stay apart; -1 means not found.
    */
   public final int indexOfEntry(long entryId, boolean systemDownload) {
      List<DownloadTask> items = this.entries.getItems();
      int size = items.size();

      for (int i = 0; i < size; ++i) {
         if (systemDownload == items.get(i) instanceof DownloadInfo && items.get(i).getId() == entryId) {
            return i;
         }
      }

      return -1;
   }

   public final void observeEntries() {
      this.entries.addListener(new ListObserver<DownloadTask>() {
         @Override
         public void onReset(List<DownloadTask> list) {
            // Every reset rebuilds the sections from createdAt values scaled by 1000, e.g. 5
            // becomes 5000, before the adapter redraws.
            RecentFilesFragment.this.headerDecor.rebuild(list, entry -> entry.getCreatedAt() * 1000L);
            RecentFilesFragment.this.entryAdapter.notifyDataSetChanged();
            RecentFilesFragment.this.updateEmptyState(list.isEmpty());
         }

         @Override
         public void onInserted(int position, DownloadTask entry) {
            RecentFilesFragment.this.headerDecor.addTimestamp(entry.getCreatedAt() * 1000L);
            RecentFilesFragment.this.entryAdapter.notifyItemInserted(position);
            RecentFilesFragment.this.updateEmptyState(false);
         }

         @Override
         public void onRemoved(int position, DownloadTask entry) {
            // The section is read before the timestamp is removed; when the removed row began a
            // section, the row above is redrawn with payload FALSE.
            SectionInfo section = RecentFilesFragment.this.headerDecor.getHeaderForPosition(position);
            RecentFilesFragment.this.headerDecor.removeTimestamp(position);
            RecentFilesFragment.this.entryAdapter.notifyItemRemoved(position);
            if (section.isFirst()) {
               RecentFilesFragment.this.entryAdapter.notifyItemChanged(position - 1, Boolean.FALSE);
            }
            RecentFilesFragment.this.updateEmptyState(RecentFilesFragment.this.entries.isEmpty());
         }

         @Override
         public void onChanged(int position, DownloadTask entry, Object payload) {
            // The payload passes through untouched, so refreshEntry's progress marker reaches the
            // adapter.
            RecentFilesFragment.this.entryAdapter.notifyItemChanged(position, payload);
         }
      });
   }
}
