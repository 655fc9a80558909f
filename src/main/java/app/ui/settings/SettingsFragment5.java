/*
 * Builds a settings list of FlagItem rows and routes each tap by the row's numeric id. Some rows
 * open another fragment, some toggle a flag in place, and some show a dialog whose callback saves
 * a ReaderSettings value, rewrites that row's subtitle and notifies the adapter at the row's
 * position. Backup export and restore, and bookmark HTML export and import, do their file work on
 * the io scheduler through Single and report on the main thread. Between start and result, one
 * shared progress dialog is shown. The exportFlags bitmask and the one-shot pendingPassword carry
 * choices from the option dialogs to the later write step. populateMenu rebuilds all rows, and the
 * refresh helpers find a row by id with positionOfId before changing it.
 */
package app.ui.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;

import app.apiconfig.HomeMenuFragment;
import app.auth.BiometricAuthenticator;
import app.auth.FingerprintAuthenticator;
import app.auth.ToastAuthCallback;
import app.backup.BackupUtils;
import app.backup2.BackupManager;
import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.browser.SettingsHolder;
import app.browser.menu.MenuEditFragment;
import app.browser.menu.MenuPickerFragment;
import app.browser.url.UrlHelper;
import app.config.AppConstants;
import app.dialog.DialogBuilder;
import app.download.DownloadActions;
import app.filter.FilterEngine;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import inject.AppComponent2;
import app.progress.SegmentedBar;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.sitesettings.FontSettingsFragment;
import app.sitesettings.ReadingSettingsFragment;
import app.ui.PasswordSettingsFragment;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemListAdapter;
import app.ui.theme.ThemeDrawables;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.ui.util2.DownloadHelper;
import app.ui.util2.FileChooser;
import app.anchor.ViewAnchor;
import app.base.util.AppUtils;
import app.util2.BookmarkIo;
import app.util2.DataClearHelper;
import app.util2.DateUtils2;
import app.util2.FileUtils;
import app.util2.FileUtils2;
import app.util2.IntentUtils;
import app.util2.KeyboardUtils;
import app.util2.EntryHelper;
import app.util2.LanguageNames;
import app.util2.SizeFormatter;
import app.util2.MenuItemHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import mark.viz.gp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

// Settings screen: a list of FlagItem rows that open sub-screens, show chooser dialogs
// or toggle preferences, plus backup export/restore and bookmark import/export.
public class SettingsFragment5 extends PlaceholderListFragment implements FlagItemListAdapter.FlagItemClickListener {
    /**
     * Row list; the refresh helpers look rows up by id through it, so it must be set in
     * onViewCreated before they run, and most of them return early while it is still null.
     */
    public FlagItemListAdapter adapter;
    /**
     * Backup password entered in confirmBackupPassword; writeBackupFile reads and clears it, so
     * each entry is used for one export only.
     */
    public String pendingPassword;
    /**
     * Date text from DateUtils2.today(), set in onViewCreated and appended to the suggested names
     * of exported files.
     */
    public String dateStamp = "";
    public ReaderSettings settings;
    public FilterEngine sessionInfo;
    /**
     * Created lazily by getRestorer and then reused for every later backup and restore from this
     * fragment.
     */
    public BackupManager restorer = null;
    /**
     * Bitmask of the parts to include in a backup, rebuilt by applyPermissionFlags from the
     * checked options and read by confirmBackupPassword and backupToUri; e.g. positions 0 and 4
     * give 2 | 1 = 3.
     */
    public int exportFlags = 0;
    public BookmarkStore backupCodec;
    /**
     * Shared progress dialog; non-null only between showProgressDialog and dismissProgressDialog,
     * which sets it back to null.
     */
    public DialogBuilder progressDialog = null;

    /**
     * Registered during field initialisation because the Activity Result API requires registration
     * before the fragment is created; picked trees arrive in onFolderUriPicked.
     */
    public final ActivityResultLauncher<Uri> folderPicker = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), this::onFolderUriPicked);
    /**
     * Two parallel rows from DownloadActions.getAppTargets: row 0 holds the values saved through
     * setTooltip, row 1 the labels shown to the user, so one index addresses both.
     */
    public String[][] choiceTable = new String[0][0];
    /**
     * Index into both rows of choiceTable for the saved value; 0 when nothing is saved.
     */
    public int selectedChoice = 0;
    /**
     * Pairs of package name and label; entry 0 always has an empty package name and a default
     * label, so after loadBrowserEntries the list is never empty.
     */
    public final List<Pair<String, String>> browserEntries = new ArrayList<>();
    /**
     * Index of the saved package in browserEntries; 0 when none is saved.
     */
    public int selectedBrowser = 0;

    /**
     * Lets the user choose the storage location. On API 21+ this is the system tree picker, which
     * starts at the current location only when that is already a content path. On older releases
     * it is a text dialog hinted with the sdcard path, whose result goes to onDirectoryPicked.
     */
    public final void openFolderPicker() {
        String dir = settings.getCurrentPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                folderPicker.launch(FileUtils.isContentPath(dir) ? Uri.parse(dir) : null);
            } catch (ActivityNotFoundException e) {
                Timber.w(e);
            }
        } else {
            String hint = FileUtils2.getSdcardPath(File.separator);
            DialogBuilder.create(requireContext())
                .setTitle2(R.string.str010b)
                .setMessage(hint)
                .addEditText(dir, getString(R.string.str00fc), 1)
                .setPositiveButton(android.R.string.ok, this::onDirectoryPicked)
                .setNeutralButton(android.R.string.cancel, null)
                .show();
        }
    }

    private void onFolderUriPicked(Uri uri) {
        // A null uri means the picker was cancelled, which leaves the saved location unchanged.
        if (uri == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Taking persistable read and write permission keeps the tree accessible after the app
            // restarts; without it, the stored content URI would lose access.
            ContentResolver r = requireContext().getContentResolver();
            r.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // The tree URI string itself is stored as the path, which is why openFolderPicker checks
        // isContentPath before passing it back as the starting point.
        String dir = uri.toString();
        settings.setCurrentPath(dir);
        refreshStorageItem();
    }

    // Invoked by DialogBuilder when the output directory dialog is confirmed.
    private void onDirectoryPicked(View source, DialogBuilder.DialogResult result) {
        // Handles the text dialog on older releases. The entered path is sanitised and taken as
        // relative to external storage, e.g. an entry a/b names the directory a/b under
        // Environment.getExternalStorageDirectory(), which is created when missing.
        String sanitized = null;

        if (result.edit.length > 0) {
            sanitized = FileUtils2.sanitizePath(result.edit[0]);
        }

        // Sanitising may yield null or an empty string; both are folded into null so the single
        // check below covers them.
        if (sanitized == null || sanitized.isEmpty()) {
            sanitized = null;
        }

        String outputDir = sanitized;

        // An empty path resets to the default location.
        if (sanitized != null) {
            String parent = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(parent, sanitized);
            boolean exists = dir.isDirectory();

            if (!exists) {
                // If the directory cannot be created, null is saved instead of a path to a
                // directory that does not exist.
                boolean created = dir.mkdirs();

                if (!created) {
                    outputDir = null;
                }
            }
        }

        settings.setCurrentPath(outputDir);
        refreshStorageItem();
    }

    /**
     * Rewrites row 14's subtitle from the current storage label; a row missing from the list is
     * detected only through getItem returning null.
     */
    public final void refreshStorageItem() {
        int position = adapter.positionOfId(14);
        FlagItem item = adapter.getItem(position);

        if (item == null) {
            return;
        }

        item.setSubtitle(settings.getResourceLabel(requireContext()));
        adapter.notifyItemChanged(position);
    }

    public final DownloadHelper zipExporter = new DownloadHelper(this, "application/zip");
    public final FileChooser fileOpener = new FileChooser(this);
    public final DownloadHelper htmlExporter = new DownloadHelper(this, "text/html");
    public final BiometricAuthenticator passwordDialogHelper = new FingerprintAuthenticator(this);
    public SegmentedBar iconGrid = null;

    /**
     * Dispatches on the row id. Cases that finish their work in place return. Cases that only
     * choose a fragment class break to the replaceWithClass call at the end, and the default
     * returns, so target is never null there. Dialog callbacks capture the tapped item and
     * position so they can update that row directly.
     */
    @Override
    public void onItemClick(View view, int position, FlagItem item) {
        int id = item.getId();
        Class target = null;

        switch (id) {
            case 3:
                // The clean-up options act on the script, tab and history stores fetched from
                // AppComponent2 at tap time.
                DataClearHelper.showCleanOptionsDialog(requireContext(), settings,
                    AppComponent2.getScriptManager().getScriptStore(),
                    AppComponent2.getTabStore(),
                    AppComponent2.getHistoryStore());
                return;
            case 5: target = ReadingSettingsFragment.class; break;
            case 27: {
                // Labels are the second half of each pair, in browserEntries order, so the chosen
                // index maps back to a package in onBrowserChosen.
                String[] labels = new String[browserEntries.size()];

                for (int i = 0; i < labels.length; i++) {
                    labels[i] = browserEntries.get(i).second;
                }

                DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0154)
                    .setMessage(R.string.str0155)
                    .setSingleChoiceItems(labels, selectedBrowser, (parent, v, which, id2) -> onBrowserChosen(item, position, parent, v, which, id2))
                    .show();
                return;
            }
            case 15: {
                // Shows choiceTable's label row; onOptionChosen reads the value row at the same
                // index.
                DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0049)
                    .setSingleChoiceItems(choiceTable[1], selectedChoice,
                        (parent, v, which, id2) -> onOptionChosen(item, position, parent, v, which, id2))
                    .show();
                return;
            }
            case 26: target = TabHostFragment.class; break;
            case 37: target = MenuPickerFragment.class; break;
            case 25: showExportFlagsDialog(); return;
            case 8: showThemeDialog(item, position, false); return;
            case 23: {
                DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str02a5)
                    .setSingleChoiceItems(R.array.array0006, settings.getZoomLevel(),
                        (parent, v, which, id2) -> onIntervalChosen(item, position, parent, v, which, id2))
                    .show();
                return;
            }
            case 13: {
                // Preselects the stored width minus one, e.g. a stored 3 checks the entry at index
                // 2.
                DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0255)
                    .setSingleChoiceItems(R.array.array0007, settings.getColumnWidth() - 1,
                        (parent, v, which, id2) -> onRetentionChosen(item, position, parent, v, which, id2))
                    .show();
                return;
            }
            case 12: {
                openPlaybackScreen(item, position);
                return;
            }
            case 16: {
                DialogBuilder.create(requireContext())
                    .setTitle2(R.string.a03)
                    .setSingleChoiceItems(R.array.array000a, settings.getMaximumHeight(),
                        (parent, v, which, id2) -> onDisplayModeChosen(item, position, parent, v, which, id2))
                    .show();
                return;
            }
            case 31: target = LanguageSettingsFragment.class; break;
            case 30: target = SettingsFragment.class; break;
            case 10: showHomepageDialog(item, position); return;
            case 9: showLanguageDialog(item, position); return;
            case 29: {
                // The new state is only computed here; nothing is saved until the background check
                // below passes.
                boolean newState = !item.isChecked();

                // These background modes need a different background before the toggle can be enabled.
                if (newState && (settings.getHistoryLength() == 0
                                 || settings.getHistoryLength() == 3)) {
                    // Opens the background chooser for row 8 in anchor mode instead;
                    // onLayerToggled then turns this toggle on once a compatible background is
                    // picked. If row 8 is not in the list, the tap does nothing.
                    int bgIndex = adapter.positionOfId(8);

                    if (bgIndex < 0) {
                        return;
                    }

                    FlagItem bgItem = adapter.getItem(bgIndex);

                    if (bgItem == null) {
                        return;
                    }

                    UiMessages.showPopupRes(requireContext(), R.string.str03ab);
                    showThemeDialog(bgItem, bgIndex, true);
                    return;
                }

                // Reads, changes and writes back the whole ViewFlags object, so the other flags in
                // it are kept.
                ViewFlags flags = settings.getLayoutFlags();
                item.setChecked(newState);
                flags.setItalic(newState);
                settings.setLayoutFlags(flags);
                adapter.notifyItemChanged(position);
                return;
            }
            case 6: target = LocationSettingsFragment.class; break;
            case 4: target = app.filters.SettingsFragment.class; break;
            case 2: target = ConfigListFragment.class; break;
            case 21: importBackup(); return;
            // All five part bits (0x1f) are preset before the option dialog; applyPermissionFlags
            // replaces them whenever at least one option is confirmed.
            case 22: exportFlags = 0x1f; showExportOptions(); return;
            case 14: showStorageDialog(); return;
            case 11: target = EngineListFragment.class; break;
            case 24: SizeFormatter.showDetails(requireContext()); return;
            case 20: {
                DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str01ad)
                    .setItems2(
                        new String[]{ requireContext().getString(R.string.str014b), requireContext().getString(R.string.str01a8) },
                        (parent, v, which, id2) -> onExportChoice(parent, v, which, id2)
                    )
                    .show();
                return;
            }
            case 28: target = MenuEditFragment.class; break;
            case 35: target = FontManagerFragment.class; break;
            case 32: target = SettingsFragment4.class; break;
            case 19: target = PickerSettingsFragment.class; break;
            case 18: DataClearHelper.showRestoreOptionsDialog(requireContext(), settings); return;
            case 36: target = PasswordSettingsFragment.class; break;
            case 34: target = HomeMenuFragment.class; break;
            case 17: {
                // toggleChecked flips the row and returns the new state, which is saved unchanged.
                boolean on = item.toggleChecked();
                settings.setFullscreenMode(on);
                adapter.notifyItemChanged(position);
                return;
            }
            case 7: showIconGrid(item, position); return;
            case 33: {
                boolean on = item.toggleChecked();
                ViewFlags f = settings.getLayoutFlags();
                // Same read-modify-write of ViewFlags as the italic toggle, here for the bold
                // flag.
                f.setBold(on);
                settings.setLayoutFlags(f);
                adapter.notifyItemChanged(position);
                return;
            }
            default: return;
        }

        // Reached only from the cases that set target.
        FragmentUtils.replaceWithClass(this, target);
    }

    /**
     * Showing a fragment again through a show/hide transaction does not call onResume, so the
     * dynamic subtitles are refreshed here when the screen becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            refreshSubtitleAsync();
            refreshPercentItem();
            refreshLockItem();
        }
    }

    /**
     * Saves the value at the chosen index of choiceTable row 0 and shows the label at the same
     * index of row 1; updating selectedChoice makes the next dialog preselect it.
     */
    private void onOptionChosen(FlagItem item, int position, AdapterView<?> source, View v, int which, long id) {
        settings.setTooltip(choiceTable[0][which]);
        item.setSubtitle(choiceTable[1][which]);
        adapter.notifyItemChanged(position);
        selectedChoice = which;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured once per view, so every export started from this view uses the same date in its
        // suggested name.
        dateStamp = DateUtils2.today();

        // Starts empty; populateMenu fills it at the end of this method.
        adapter = new FlagItemListAdapter(Collections.emptyList());
        adapter.setItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With a null item animator, notifyItemChanged redraws rows without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        populateMenu();
    }

    /**
     * Produces the subtitle for row 2 from the stored spacing value; refreshSubtitleAsync runs it
     * on the io scheduler.
     */
    private String describeStorageLocation() {
        int dir = settings.getSpacing();
        return EntryHelper.labelFor(requireContext(), dir);
    }

    @Override
    public void onResume() {
        // The two lists are reloaded on every resume because they come from the package manager
        // and can change while the screen is away.
        super.onResume();
        loadChoiceOptions();
        loadBrowserEntries();
        refreshSubtitleAsync();
        refreshPercentItem();
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str02da);
    }

    /**
     * Computes row 2's subtitle off the main thread and applies it through updateItemSubtitle on
     * the main thread; errors are only logged.
     */
    public final void refreshSubtitleAsync() {
        Single.fromCallable(this::describeStorageLocation)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::updateItemSubtitle, Timber::w);
    }

    /**
     * Shows the stored selection end as a percentage on row 12, e.g. 75 becomes 75%; Locale.ROOT
     * keeps ASCII digits whatever the device locale.
     */
    public final void refreshPercentItem() {
        if (adapter == null) {
            return;
        }

        int position = adapter.positionOfId(12);

        if (position < 0) {
            return;
        }

        FlagItem item = adapter.getItem(position);

        if (item == null) {
            return;
        }

        item.setSubtitle(String.format(Locale.ROOT, "%d%%", settings.getSelectionEnd()));
        adapter.notifyItemChanged(position);
    }

    public final void refreshLockItem() {
        // Row 35 is added only on API 19+, so older releases return before looking it up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (adapter == null) {
            return;
        }

        int position = adapter.positionOfId(35);

        if (position < 0) {
            return;
        }

        FlagItem item = adapter.getItem(position);

        if (item == null) {
            return;
        }

        item.setSubtitle(settings.getSource());
        adapter.notifyItemChanged(position);
    }

    /**
     * Main-thread target of refreshSubtitleAsync; the null and position checks cover a result that
     * arrives before the adapter exists or after row 2 is gone.
     */
    private void updateItemSubtitle(String value) {
        if (adapter == null) {
            return;
        }

        int position = adapter.positionOfId(2);

        if (position < 0) {
            return;
        }

        FlagItem item = adapter.getItem(position);

        if (item == null) {
            return;
        }

        item.setSubtitle(value);
        adapter.notifyItemChanged(position);
    }

    /**
     * An empty entry falls back to the same fixed string that confirmBackupPassword uses for
     * exports, so an archive exported with a blank password restores with a blank entry.
     */
    private void restoreWithPassword(Uri uri, View v, DialogBuilder.DialogResult result) {
        restoreArchive(uri, StringUtils.defaultIfEmpty(result.edit[0], "<default-backup-password>"));
    }

    /**
     * Rebuilds every row from the current settings and replaces the adapter's list, which is why a
     * successful restore calls it again. The order here is the display order; ids, not positions,
     * link rows to onItemClick.
     */
    public final void populateMenu() {
        List<FlagItem> items = new ArrayList<>();

        items.add(new FlagItem(26, getString(R.string.str030f)));
        items.add(new FlagItem(2, getString(R.string.str004b)));
        items.add(new FlagItem(3, getString(R.string.str009e)));
        items.add(new FlagItem(4, getString(R.string.str007b)));
        items.add(new FlagItem(5, getString(R.string.str02eb)));
        // Row 36 is offered only on API 18+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            items.add(new FlagItem(36, getString(R.string.str0267)));
        }
        items.add(new FlagItem(6, getString(R.string.str0024)));
        items.add(new FlagItem(30, getString(R.string.str0288)));
        items.add(new FlagItem(32, getString(R.string.str03b8)));
        items.add(new FlagItem(28, getString(R.string.str00cf)));
        items.add(new FlagItem(37, getString(R.string.str00ce)));

        // The subtitle is the name for the saved language code, with the default label passed as
        // the fallback.
        items.add(new FlagItem(9, getString(R.string.str01d1), LanguageNames.getLanguageName(settings.getSortKey(), getString(R.string.str0173))));
        // Homepage mode 3 is a custom URL; the other modes show their label.
        int coverPath = settings.getLineLength();
        String homepageDisplay = coverPath == 3 ? settings.getCoverPath() : ThemeUtils.getStringArrayItem(requireContext(), R.array.array0004, coverPath);
        items.add(new FlagItem(10, getString(R.string.str019b), homepageDisplay));
        items.add(new FlagItem(31, getString(R.string.str02ca)));
        items.add(new FlagItem(34, getString(R.string.str005d)));
        // The stored width minus one is the array index, matching the dialog opened for row 13.
        items.add(new FlagItem(13, getString(R.string.str0255), ThemeUtils.getStringArrayItem(requireContext(), R.array.array0007, settings.getColumnWidth() - 1)));
        items.add(new FlagItem(14, getString(R.string.str010b), settings.getResourceLabel(requireContext())));

        // Must run before row 15 is built, because its subtitle indexes choiceTable[1] with
        // selectedChoice.
        loadChoiceOptions();
        items.add(new FlagItem(15, getString(R.string.str0049), choiceTable[1][selectedChoice]));

        // Likewise fills browserEntries before row 27 reads the entry at selectedBrowser; entry 0
        // is always present.
        loadBrowserEntries();
        items.add(new FlagItem(27, getString(R.string.str0154),
                browserEntries.get(selectedBrowser).second));

        items.add(new FlagItem(18, getString(R.string.str009f)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String fontLabel = settings.getSource();
            items.add(new FlagItem(35, getString(R.string.str0176), fontLabel));
        }
        items.add(new FlagItem(19, getString(R.string.str02db), getString(R.string.str0248)));
        items.add(new FlagItem(20, getString(R.string.str01ad)));
        items.add(new FlagItem(21, getString(R.string.str01a9)));
        items.add(new FlagItem(22, getString(R.string.str014d), getString(R.string.str014e)));
        items.add(new FlagItem(23, getString(R.string.str02a5), ThemeUtils.getStringArrayItem(requireContext(), R.array.array0006, settings.getZoomLevel())));
        items.add(new FlagItem(33, getString(R.string.str02e6),
                getString(R.string.str02e7),
                settings.getLayoutFlags().isBold()));
        items.add(new FlagItem(24, getString(R.string.str02d5)));

        adapter.setItems(items);
        // Subtitles that need background work or extra lookups are filled in after the list is
        // set.
        refreshSubtitleAsync();
        refreshPercentItem();
    }

    /**
     * Saves the chosen index as the zoom level and shows its label; every choice except index 0
     * also shows a popup message.
     */
    private void onIntervalChosen(FlagItem item, int position, AdapterView<?> s, View v, int which, long id) {
        settings.setZoomLevel(which);
        item.setSubtitle(ThemeUtils.getStringArrayItem(requireContext(), R.array.array0006, which));
        adapter.notifyItemChanged(position);

        if (which != 0) {
            UiMessages.showPopupRes(requireContext(), R.string.str02a7);
        }
    }

    private void onRetentionChosen(FlagItem item, int position, AdapterView<?> s, View v, int which, long id) {
        // The stored value is the list index plus one.
        settings.setColumnWidth(which + 1);
        item.setSubtitle(ThemeUtils.getStringArrayItem(requireContext(), R.array.array0007, which));
        adapter.notifyItemChanged(position);

        // Runs after the save because updateOrientation reads the new value back from settings.
        updateOrientation();
    }

    /**
     * Saves the index directly as the maximum height and shows its label from array000a.
     */
    private void onDisplayModeChosen(FlagItem item, int position, AdapterView<?> s, View v, int which, long id) {
        settings.setMaximumHeight(which);
        item.setSubtitle(ThemeUtils.getStringArrayItem(requireContext(), R.array.array000a, which));
        adapter.notifyItemChanged(position);
    }

    /**
     * Item 0 clears the stored path; any other item opens the folder picker.
     */
    private void onStorageChoice(AdapterView<?> s, View v, int which, long id) {
        if (which == 0) {
            settings.setCurrentPath(null);
            refreshStorageItem();
        } else {
            openFolderPicker();
        }
    }

    /**
     * Tapping the already checked language does nothing. Otherwise the code is saved, the option
     * flags are all set and stored, the row shows the new name, and showSaveLocation offers an app
     * restart.
     */
    private void onLocaleChosen(
        int previous,
        String[] localeTags,
        FlagItem item,
        int position,
        AdapterView<?> s,
        View v,
        int which,
        long id
    ) {
        if (previous == which) {
            return;
        }

        settings.setSortKey(localeTags[which]);
        // setAll must run before getFlags so the value stored through setPageTurnSpeed includes
        // the newly set flags.
        OptionFlags.getInstance().setAll(true);
        settings.setPageTurnSpeed(OptionFlags.getInstance().getFlags());
        item.setSubtitle(LanguageNames.getLanguageName(localeTags[which], getString(R.string.str0173)));
        adapter.notifyItemChanged(position);
        showSaveLocation();
    }

    /**
     * Lists every known language plus a default entry under the empty code. The codes are sorted,
     * and the empty string sorts before any other, so the default is at index 0. The label array
     * follows the same order, so a chosen index maps back to its code in onLocaleChosen.
     */
    public final void showLanguageDialog(FlagItem item, int position) {
        Map<String, String> languageNames = LanguageNames.getLanguageNames();
        languageNames.put("", getString(R.string.str0173));
        Set<String> languageCodes = languageNames.keySet();
        String[] codeArray = languageCodes.toArray(new String[0]);
        Arrays.sort(codeArray);
        String[] localeNames = new String[codeArray.length];
        int selectedIndex = 0;
        // If the saved code is not in the list, index 0, the default entry, stays checked.
        String currentLocale = settings.getSortKey();

        for (int i = 0; i < codeArray.length; i ++) {
            if (codeArray[i].equals(currentLocale)) {
                selectedIndex = i;
            }

            localeNames[i] = languageNames.get(codeArray[i]);
        }

        // A final copy is needed for the lambda; onLocaleChosen compares the choice against it to
        // skip the current language.
        final int capturedSelectedIndex = selectedIndex;
        DialogBuilder.create(requireContext())
            .setTitle2(R.string.str01d1)
            .setSingleChoiceItems(localeNames, selectedIndex,
                (s, v, which, id) -> onLocaleChosen(capturedSelectedIndex, codeArray, item, position, s, v, which, id))
            .show();
    }

    /**
     * The stored homepage mode is both the preselected index and the array0004 index used for
     * labels.
     */
    public final void showHomepageDialog(FlagItem item, int position) {
        DialogBuilder.create(requireContext())
            .setTitle2(R.string.str019b)
            .setSingleChoiceItems(R.array.array0004, settings.getLineLength(),
                (s, v, which, id) ->
            onHomepageChosen(item, position, s, v, which, id)
            )
            .show();
    }

    private void onHomepageChosen(FlagItem item, int position, AdapterView<?> s, View v, int which, long id) {
        // The last entry lets the user type a custom URL.
        if (which == 3) {
            showStartPageDialog(item, position);
        } else {
            // Indexes 0 to 2 map to these page values in order, e.g. index 1 stores about:blank.
            final String[] values = new String[]{"about:home", "about:blank", "about:bookmarks"};
            settings.setCoverPath(values[which]);
            item.setSubtitle(ThemeUtils.getStringArrayItem(requireContext(), R.array.array0004, which));
            adapter.notifyItemChanged(position);
            OptionFlags.getInstance().setHighlighted(true);
        }
    }

    /**
     * Prefills the field with the saved custom URL when mode 3 is active, otherwise with
     * AppConstants.defaultUrl.
     */
    public final void showStartPageDialog(final FlagItem item, final int position) {
        String pageName;

        if (settings.getLineLength() == 3) {
            pageName = settings.getCoverPath();
        } else {
            pageName = AppConstants.defaultUrl;
        }

        DialogBuilder.create(requireContext())
            .setTitle2(R.string.str038e)
            .addEditText(pageName, getString(R.string.str038e), 3)
            .setPositiveButton(android.R.string.ok,
                (v, result) -> onUrlEntered(item, position, v, result)
            )
            .setNeutralButton(android.R.string.cancel, null)
            .show();
    }

    private void onUrlEntered(FlagItem item, int position, View v, DialogBuilder.DialogResult result) {
        // Stops when hasEmptyEntry reports the single field empty, leaving the setting unchanged.
        if (ThemeUtils.hasEmptyEntry(result.edit, 1)) {
            return;
        }

        String url = UrlHelper.instance.normalizeUrl(result.edit[0], null);

        // Input whose normalised form lacks a scheme separator is dropped without any message.
        if (url.contains("://")) {     // Basic check that the URL is usable before saving it.
            settings.setCoverPath(url);
            item.setSubtitle(url);
            OptionFlags.getInstance().setHighlighted(true);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Called after a bookmark import that reports a positive count.
     */
    public final void setRestartPending() {
        OptionFlags.getInstance().setUnderlined(true);
    }

    /**
     * Maps the stored column width to an orientation: 2 is full sensor, 3 portrait, 4 landscape,
     * and anything else user. Because the value is stored as index plus one, choosing index 2
     * stores 3 and locks portrait.
     */
    public final void updateOrientation() {
        int orientation;
        switch (settings.getColumnWidth()) {
            case 2:
                orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                break;
            case 3:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 4:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
        }

        Activity activity = getActivity();

        // The activity may be null when the fragment is detached; the orientation is set only when
        // it differs from the current request.
        if (activity != null && activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Offers the backup parts with the first five positions checked. Positions are turned into
     * bits in applyPermissionFlags, and those bits do not follow array order.
     */
    public final void showExportOptions() {
        final String[] exportOptions = {
            getString(R.string.str0007),
            getString(R.string.str0312),
            getString(R.string.str001c),
            getString(R.string.str028c),
            getString(R.string.str02d6),
            getString(R.string.str026c)
        };
        // The last option is only offered on API 18+.
        final String[] visibleOptions = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                ? Arrays.copyOf(exportOptions, 5)
                : exportOptions;

        DialogBuilder.create(requireContext())
            .setTitle(getString(R.string.str014d))
            .setChoiceItems(visibleOptions, new int[]{0, 1, 2, 3, 4})
            .setPositiveButton(android.R.string.ok,
                (v, result) -> applyPermissionFlags(v, result)
            )
                .setNeutralButton(android.R.string.cancel,
                null)
            .show();
    }

    /**
     * Builds the mask as a sum of powers of two, e.g. checked positions 0 and 2 give 1 + 4 = 5,
     * and no selection gives 0; the result is saved through setMaxLines and OptionFlags is marked.
     */
    private void applyDisplayFlags(View v, DialogBuilder.DialogResult which) {
        // Each checked position sets its own bit in the mask.
        int flags = 0;

        if (which.selected != null && which.selected.length > 0) {
            for (int pos : which.selected) {
                flags += 1 << pos;
            }
        }

        settings.setMaxLines(flags);

        OptionFlags.getInstance().setSansSerif(true);
    }

    /**
     * Decodes the stored mask into checked positions for the five items, the inverse of
     * applyDisplayFlags: a stored 5 checks positions 0 and 2. Only the first index slots of
     * enabled are passed to the dialog.
     */
    public final void showExportFlagsDialog() {
        String[] items = new String[] {
            getString(R.string.str0312), getString(R.string.str0007), getString(R.string.str039b),
            getString(R.string.str001c), getString(R.string.str02bb)
        };
        int flags = settings.getMaxLines();
        final int count = 5;
        // Larger than the five possible positions; at most five slots are filled.
        int[] enabled = new int[10];
        int index = 0;

        for (int pos = 0; pos < count; pos++) {
            if ((flags & (1 << pos)) != 0) {
                enabled[index++] = pos;
            }
        }

        DialogBuilder.create(requireContext())
            .setTitle(getString(R.string.str03a1))
            .setMessage(getString(R.string.str0203))
            .setChoiceItems(items, Arrays.copyOf(enabled, index))
            .setPositiveButton(android.R.string.ok,
                (v, which) -> applyDisplayFlags(v, which)
            )
                .setNeutralButton(android.R.string.cancel,
                null)
            .show();
    }

    /**
     * With nothing checked it returns, so exportFlags keeps its earlier value and no export
     * starts. Otherwise the mask is rebuilt from zero: positions 0 to 3 give 2, 4, 8 and 0x10,
     * position 4 gives 1 and position 5 gives 0x20, e.g. positions 1 and 5 give 0x24.
     */
    private void applyPermissionFlags(View v, DialogBuilder.DialogResult which) {
        if (which.selected == null || which.selected.length == 0) {
            return;
        }

        exportFlags = 0;

        for (int pos : which.selected) {
            int next = exportFlags;

            switch (pos) {
                case 0:
                    next = next | 2;
                    break;
                case 1:
                    next = next | 4;
                    break;
                case 2:
                    next = next | 8;
                    break;
                case 3:
                    next = next | 0x10;
                    break;
                case 4:
                    next = next | 1;
                    break;
                case 5:
                    next = next | 0x20;
                    break;
            }

            exportFlags = next;
        }

        // Option 5 (bit 0x20) is dropped when the password store is empty, so only
        // the remaining options are exported.
        if ((exportFlags & 0x20) != 0) {
            if (AppComponent2.getPasswordRepository().isEmpty()) {
                exportFlags = exportFlags & ~0x20;
            }
        }

        // When clearing 0x20 leaves no bit set, nothing is exported.
        if (exportFlags != 0) {
            confirmBackupPassword();
        }
    }

    /**
     * When 0x20 is set, the user must first pass passwordDialogHelper's authentication and then
     * enter a backup password; a blank entry falls back to a fixed default string. Cancelling the
     * password dialog starts no export.
     */
    public final void confirmBackupPassword() {
        // Only the 0x20 option needs authentication and a backup password.
        if ((exportFlags & 0x20) == 0) {
            exportBackupZip();
            return;
        }

        passwordDialogHelper.authenticate2(getString(R.string.str014d), getString(R.string.str03cc), new ToastAuthCallback(requireContext()) {
                @Override
                public void onSuccess() {
                    DialogBuilder.create(SettingsFragment5.this.requireContext())
                        .setTitle2(R.string.str0135)
                        .setMessage(R.string.str0136)
                        .addEditText("", SettingsFragment5.this.getString(R.string.str0193), 1)
                        .setPositiveButton(android.R.string.ok,
                            (v, which) -> {
                                // Kept in the field because the write happens later, after the
                                // user picks a target file in exportBackupZip.
                                pendingPassword = StringUtils.defaultIfEmpty(which.edit[0], "<default-backup-password>");
                                exportBackupZip();
                            }
                        )
                        .setNeutralButton(android.R.string.cancel,
                            null)
                        .show();
                }
            }
        );
    }

    /**
     * Asks whether to restart; the positive button calls openSystemSettings, which restarts the
     * app through AppUtils.
     */
    public final void showSaveLocation() {
        DialogBuilder.create(requireContext())
            .setTitle2(R.string.str01d1)
            .setMessage(R.string.str02a4)
            .setPositiveButton(R.string.str00c5,
                (v, which) -> openSystemSettings(v, which)
            )
            .setNeutralButton(android.R.string.cancel,
                null)
            .show();
    }

    private void openSystemSettings(View v, DialogBuilder.DialogResult which) {
        AppUtils.restartApp(requireContext());
    }

    /**
     * Runs on the io scheduler and returns a code for showRestoreOutcome: 0 success, 1 restore
     * failed, 2 when the name is unknown or the size is zero or less, and 3 above 67108864 bytes
     * (64 MiB). Zip files go to BackupManager with the password; other files are read as text and
     * passed to BackupUtils.importAll.
     */
    private Integer restoreFromUri(Uri uri, String password) {
        String filename = FileUtils.getDisplayName(requireContext(), uri);
        long fileLength = FileUtils.getSize(requireContext(), uri);

        if (filename == null || fileLength <= 0) {
            return 2;
        } else if (fileLength > 67108864L) {
            return 3;
        }

        Timber.d("restore from %s, file name: %s", uri, filename);
        boolean result;

        if (filename.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // A random name in the cache temp folder avoids reusing the name of an earlier copy.
            String dir = FileUtils2.getExternalCacheFilePath(requireContext(), "temp", UUID.randomUUID().toString() + ".zip");
            Uri tempUri = (dir == null) ? null : Uri.fromFile(new File(dir));
            Uri source = null;

            // Restore from a local copy when it can be made, otherwise read the picked uri directly.
            if (tempUri == null || FileUtils.copyFile(requireContext(), uri, Uri.fromFile(new File(dir)))) {
                source = tempUri;
            }

            // The stream is opened from the local copy when one was made, otherwise from the
            // picked uri.
            InputStream is = FileUtils.openInputStream2(requireContext(), source != null ? source : uri);
            BackupManager t = getRestorer();
            result = t.restoreBackup(is, password);
        } else {
            StringBuilder sb = new StringBuilder();

            // readLine drops line terminators, so the lines are joined with no separator; a read
            // failure is logged, and whatever was read before it is still imported.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(FileUtils.openInputStream2(requireContext(), uri)))) {
                String line;

                while (null != (line = r.readLine())) {
                    sb.append(line);
                }
            } catch (Exception e) {
                Timber.w(e);
            }

            result = BackupUtils.importAll(settings,
                AppComponent2.getHistoryStore(),
                AppComponent2.getSiteRepository(),
                sessionInfo, SettingsHolder.getPreferences().getScriptStore(), AppComponent2.getBookmarkStore(), sb.toString());
        }

        return result ? 0 : 1;
    }

    /**
     * Builds the BackupManager on first use from settings, the filter engine and the stores from
     * AppComponent2 and SettingsHolder, then keeps it in restorer.
     */
    public BackupManager getRestorer() {
        if (restorer == null) {
            restorer = new BackupManager(requireContext(), settings, AppComponent2.getHistoryStore(), sessionInfo,
                SettingsHolder.getPreferences().getScriptStore(), AppComponent2.getSiteRepository(), AppComponent2.getBookmarkStore(),
                AppComponent2.getTabStore(), AppComponent2.getPasswordRepository());
        }

        return restorer;
    }

    /**
     * Writes every bookmark folder and item from backupCodec to the chosen URI and returns
     * BookmarkIo's result, or 0 when opening or writing throws; showExportResult treats 0 as
     * nothing written.
     */
    private Integer writeRecordsTo(Uri uri) {
        int result = 0;

        try (OutputStream os = FileUtils.openOutputStream(requireContext(), uri)) {
            result = BookmarkIo.writeBookmarks(os,
                Pair.create(backupCodec.getAllFolders(), backupCodec.getAllItems()));
        } catch (Exception e) {
            Timber.w(e);
        }

        return result;
    }

    /**
     * If a dialog is already open it is shown again, so overlapping jobs share one. A new dialog
     * ignores back presses and outside touches, so it stays until a result or error handler
     * dismisses it.
     */
    public final void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
            return;
        }

        progressDialog = DialogBuilder.create(requireContext());
        progressDialog.setLoadingMessage(R.string.a0s);
        progressDialog.setCancelable2(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The field is cleared after dismissing, so a second call does nothing and the next
     * showProgressDialog creates a fresh dialog.
     */
    public final void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }

        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * The suggested name is two resource strings and dateStamp joined by underscores, plus .html;
     * the picked target goes to writeHtmlTo.
     */
    public final void exportHtmlFile() {
        String suggestedName = requireContext().getResources().getString(R.string.str006c) + "_" + requireContext().getResources().getString(R.string.str0007) + "_" + dateStamp + ".html";

        htmlExporter.download(suggestedName, this::writeHtmlTo);
    }

    /**
     * A null uri means the save picker was cancelled. The write runs on the io scheduler and the
     * result returns on the main thread; this subscription is bound to the fragment's ON_DESTROY
     * event, not to the view lifecycle.
     */
    public final void writeHtmlTo(Uri uri, String filename) {
        if (uri == null) {
            return;
        }

        showProgressDialog();
        Single.fromCallable(() -> this.writeRecordsTo(uri))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveDataEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(result -> showExportResult(filename, result), error -> showLoadError(error));
    }

    /**
     * A count of 0 shows one message. A positive count shows a message naming the file, or a
     * generic one when filename is null. A negative count only closes the progress dialog.
     */
    private void showExportResult(String filename, Integer count) {
        dismissProgressDialog();
        if (count == 0) {
            UiMessages.showPopupRes(requireContext(), R.string.str021d);
        } else if (count > 0) {
            if (filename != null) {
                UiMessages.showMessage(requireContext(), getString(R.string.str00f9), getString(R.string.str014c, filename));
            } else {
                UiMessages.showPopupRes(requireContext(), R.string.str0085);
            }
        }
    }

    private void showLoadError(Throwable ex) {
        dismissProgressDialog();
        Timber.w(ex);
    }

    /**
     * First tries writing a temporary zip and copying it to the target. If there is no cache path
     * or backupToFile fails, the backup is written again straight into the target's stream.
     * Returns the copy or write result.
     */
    private Boolean backupToUri(String password, Uri uri) {
        String tempPath = FileUtils2.getExternalCacheFilePath(
            requireContext(), "temp", UUID.randomUUID().toString() + ".zip");
        BackupManager t = getRestorer();
        boolean result;

        // Write to a temporary zip and copy it over; otherwise stream straight to the target.
        if (tempPath != null && t.backupToFile(new File(tempPath), exportFlags, password)) {
            // The result here is the copy result, so a successful backup whose copy fails still
            // reports false.
            result = FileUtils.copyFile(requireContext(), Uri.fromFile(new File(tempPath)), uri);
        } else {
            OutputStream os = FileUtils.openOutputStream(requireContext(), uri);
            result = t.writeBackup(os, exportFlags, password);
        }

        return result;
    }

    /**
     * A false result only closes the progress dialog; exceptions thrown by the job go to
     * showBackupError instead.
     */
    private void showBackupResult(String filename, Boolean result) {
        dismissProgressDialog();
        if (!result) {
            return;
        }

        if (filename != null) {
            UiMessages.showMessageWithTitleRes(requireContext(), R.string.str00f9, requireContext().getString(R.string.str014f, filename));
        } else {
            UiMessages.showPopupRes(requireContext(), R.string.str00d4);
        }
    }

    private void showBackupError(Throwable ex) {
        dismissProgressDialog();
        Timber.w(ex);
    }

    /**
     * The suggested zip name follows the same pattern as the HTML export, with a different middle
     * string.
     */
    public final void exportBackupZip() {
        String suggestedName = getString(R.string.str006c) + "_" + getString(R.string.str00d5) + "_" + dateStamp + ".zip";

        zipExporter.download(suggestedName, this::writeBackupFile);
    }

    public final void writeBackupFile(Uri uri, String filename) {
        if (uri == null) {
            return;
        }

        // Copied and cleared before the background job, so the password is captured once and a
        // later export without the 0x20 bit cannot reuse it.
        String password = pendingPassword;
        pendingPassword = null;
        showProgressDialog();
        Single.fromCallable(() -> backupToUri(password, uri))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveDataEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(result -> showBackupResult(filename, result), error -> showBackupError(error));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Injection happens in onAttach, before onViewCreated and the other callbacks read
        // settings.
        AppComponent2.get(context).inject(this);
    }

    /**
     * Parses the picked file as bookmark HTML with BookmarkIo and replaces all stored bookmarks
     * with the result; returns replaceAll's value, or 0 when anything throws.
     */
    private Integer countArchiveEntries(Uri uri) {
        try (InputStream is = FileUtils.openInputStream2(requireContext(), uri)) {
            Pair<List<BookmarkFolder>, List<BookmarkItem>> records =
                BookmarkIo.readBookmarks(is);
            return backupCodec.replaceAll(records);
        } catch (Exception e) {
            Timber.w(e);
            return 0;
        }
    }

    /**
     * A positive count is reported with the number and marks a pending restart; 0 or less shows a
     * failure popup.
     */
    private void showImportedCount(Integer count) {
        dismissProgressDialog();
        if (count > 0) {
            UiMessages.showPopup(requireContext(), getString(R.string.str0086, count));
            setRestartPending();
        } else {
            UiMessages.showPopupRes(requireContext(), R.string.str01a7);
        }
    }

    private void showRestoreError(Throwable ex) {
        dismissProgressDialog();
        Timber.w(ex);
    }

    /**
     * Maps restoreFromUri's codes: 0 shows success and rebuilds the rows so they show the restored
     * settings, 3 has its own message, and 1 and 2 share the remaining one.
     */
    private void showRestoreOutcome(Integer result) {
        dismissProgressDialog();

        if (result.intValue() == 0) {
            UiMessages.showPopupRes(requireContext(), R.string.str01ac);
            populateMenu();
        } else if (result.intValue() == 3) {
            UiMessages.showPopupRes(requireContext(), R.string.str01ab);
        } else {
            UiMessages.showPopupRes(requireContext(), R.string.str01aa);
        }
    }

    private void showRestoreFailure(Throwable ex) {
        dismissProgressDialog();
        Timber.w(ex);
    }

    /**
     * Only text/html documents are offered; the chosen URI goes to importHtml.
     */
    public final void openHtmlPicker() {
        fileOpener.pick(new String[]{ "text/html" }, this::importHtml);
    }

    /**
     * A null uri means the pick was cancelled; unlike the exports, this subscription is tied to
     * the view's lifecycle owner.
     */
    public final void importHtml(Uri uri) {
        if (uri == null) {
            return;
        }

        showProgressDialog();
        Single.fromCallable(() -> this.countArchiveEntries(uri))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveData(getViewLifecycleOwner()))
            .subscribe(count -> showImportedCount(count), error -> showRestoreError(error));
    }

    /**
     * Item 0 exports bookmarks to an HTML file and item 1 imports them; any other value does
     * nothing.
     */
    private void onExportChoice(AdapterView<?> s, View v, int which, long id) {
        if (which == 0) {
            exportHtmlFile();
        } else if (which == 1) {
            openHtmlPicker();
        }
    }

    /**
     * Accepts plain text and zip backups; onBackupPicked decides whether a password is needed.
     */
    public final void importBackup() {
        fileOpener.pick(new String[]{ "text/plain", "application/zip" }, this::onBackupPicked);
    }

    /**
     * When the stored path equals the Environment.DIRECTORY_DOWNLOADS name, the folder picker
     * opens directly; otherwise the user first chooses between resetting and picking a folder.
     */
    public final void showStorageDialog() {
        String dir = settings.getCurrentPath();

        if (Environment.DIRECTORY_DOWNLOADS.equals(dir)) {
            openFolderPicker();
            return;
        }

        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitle2(R.string.str010b);
        dialog.setItems2(new String[]{ getString(R.string.str0012), getString(R.string.str0008) },
            (s, v, which, id) -> onStorageChoice(s, v, which, id));
        dialog.show();
    }

    /**
     * Only zips containing an .enc entry ask for a password; every other file, text backups
     * included, restores with a null password.
     */
    public final void onBackupPicked(Uri uri) {
        if (!isValidArchive(uri)) {
            restoreArchive(uri, null);
        } else {
            DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0268)
                .setMessage(R.string.str0269)
                .addEditText("", getString(R.string.str0193), 1)
                .setPositiveButton(android.R.string.ok,
                    (v, which) -> restoreWithPassword(uri, v, which)
                )
                    .setNeutralButton(android.R.string.cancel,
                    null)
                .show();
        }
    }

    // Returns true when the zip contains an encrypted (.enc) entry.
    public final boolean isValidArchive(Uri uri) {
        // A null uri, unreadable input or a stream with no such entry all yield false; an
        // IOException, ZipException included, is logged at debug level.
        if (uri == null) {
            return false;
        }

        try (ZipInputStream zin = new ZipInputStream(FileUtils.openInputStream2(requireContext(), uri))) {
            ZipEntry entry;

            while (null != (entry = zin.getNextEntry())) {
                if (!entry.isDirectory() && entry.getName().endsWith(".enc")) {
                    return true;
                }
            }
        } catch (IOException e) {
            Timber.d(e);
        }

        return false;
    }

    /**
     * Shows progress, runs restoreFromUri on the io scheduler and passes its integer code to
     * showRestoreOutcome on the main thread.
     */
    public final void restoreArchive(Uri uri, String password) {
        if (uri == null) {
            return;
        }

        showProgressDialog();
        Single.fromCallable(() -> this.restoreFromUri(uri, password))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Observables.fromLiveData(getViewLifecycleOwner()))
            .subscribe(result -> showRestoreOutcome(result), error -> showRestoreFailure(error));
    }

    /**
     * Reloads choiceTable and points selectedChoice at the saved value. A blank saved value
     * selects 0. If several entries match, the last one wins. A saved value that is not found
     * leaves selectedChoice as it was.
     */
    public final void loadChoiceOptions() {
        choiceTable = DownloadActions.getInstance().getAppTargets(requireActivity());
        String saved = settings.getTooltip();

        if (saved == null || saved.isEmpty()) {
            selectedChoice = 0;
            return;
        }

        int count = choiceTable[0].length;

        for (int i = 0; i < count; i++) {
            if (saved.equals(choiceTable[0][i])) {
                selectedChoice = i;
            }
        }
    }

    /**
     * Rebuilds the list from scratch on each call: the default entry, then each resolved activity
     * with its package name and label. The package saved through getNotes picks its entry. A blank
     * value selects 0, and a package not in the list leaves selectedBrowser as it was.
     */
    public final void loadBrowserEntries() {
        browserEntries.clear();
        browserEntries.add(Pair.create("", getString(R.string.str0277)));
        // Lists the enabled apps that can play a sample video.
        final Intent checkIntent = IntentUtils.videoIntent("https://file-examples.com/wp-content/uploads/2017/04/file_example_MP4_480_1_5MG.mp4", null);
        PackageManager pm = requireContext().getPackageManager();

        if (pm != null) {
            List<ResolveInfo> providers = pm.queryIntentActivities(checkIntent, 0);

            // Each resolved activity becomes its own entry, so a package with two matching
            // activities appears twice.
            for (ResolveInfo info : providers) {
                ActivityInfo providerInfo = info.activityInfo;

                if (!providerInfo.enabled) {
                    continue;
                }

                browserEntries.add(Pair.create(providerInfo.packageName, providerInfo.loadLabel(pm).toString()));
            }
        }

        String app = settings.getNotes();

        if (app == null || app.isEmpty()) {
            selectedBrowser = 0;
            return;
        }

        int count = browserEntries.size();

        for (int i = 0; i < count; i++) {
            if (app.equals(browserEntries.get(i).first)) {
                selectedBrowser = i;
            }
        }
    }

    /**
     * Stores the package of the chosen entry, so choosing entry 0 stores the empty string, which
     * loadBrowserEntries reads back as the default.
     */
    private void onBrowserChosen(FlagItem item, int position, AdapterView<?> s, View v, int which, long id) {
        settings.setNotes(browserEntries.get(which).first);
        item.setSubtitle(browserEntries.get(which).second);
        adapter.notifyItemChanged(position);
        selectedBrowser = which;
    }

    /**
     * Shows the background choices as an icon grid inside a dialog. anchorMode is true when the
     * dialog comes from the italic toggle; it selects status bar style 2 instead of 1 and lets
     * onLayerToggled turn that toggle on. The listener is set after show so it can capture the
     * dialog and close it on a choice.
     */
    public final void showThemeDialog(final FlagItem item, final int position, final boolean anchorMode) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and a height that fits
        // the grid.
        SegmentedBar grid = (SegmentedBar) new ViewAnchor<>(new SegmentedBar(requireContext()), new LinearLayout.LayoutParams(-1, -2))
            .apply(bar -> styleThemeGrid(bar))
            .getView();
        DialogBuilder tileDialog = DialogBuilder.create(requireContext())
            .setTitle2(R.string.str03c1)
            .setCustomView(grid)
            .setStatusBarStyle(anchorMode ? 2 : 1);
        tileDialog.show();
        grid.setHighlightChangedListener(which -> onLayerToggled(item, position, tileDialog, anchorMode, which));
    }

    private void styleThemeGrid(SegmentedBar grid) {
        int[] iconIds = new int[] {
            R.drawable.draw005e,
            R.drawable.draw005c,
            R.drawable.draw005b,
            R.drawable.draw005d
        };

        grid.setItemTextColor(ThemeDrawables.getTextColor(requireContext()));
        grid.setItemHighlightColor(ThemeDrawables.getBorderColor(requireContext()));
        grid.setItemDrawableTint(ThemeDrawables.getHintColor(requireContext()));
        grid.setItemDrawaleHeight(ViewUtils.dpToPx(requireContext(), 90.0F));
        grid.setItemDrawableWidth(ViewUtils.dpToPx(requireContext(), 50.0F));
        grid.setItemBackground(ResourceUtils.getDrawable(requireContext(), R.drawable.draw000e));
        grid.setItemTextSize(ThemeDrawables.getSpacing(requireContext()));
        // The four icons pair with the array0008 entries in order, and the stored value sets the
        // initial highlight.
        grid.setItemsFromResources(R.array.array0008, iconIds, settings.getHistoryLength());
    }

    /**
     * Saves the chosen background index, updates the row's subtitle, closes the dialog, then
     * brings the italic toggle in line with the new background.
     */
    private void onLayerToggled(FlagItem item, int position, DialogBuilder dialog, boolean anchorMode, int which) {
        settings.setHistoryLength(which);
        item.setSubtitle(ThemeUtils.getStringArrayItem(requireContext(), R.array.array0008, which));
        adapter.notifyItemChanged(position);
        dialog.dismiss();
        // Keep the italic toggle row in sync with the chosen background.
        int italicPos = adapter.positionOfId(29);

        if (italicPos < 0) {
            return;
        }

        FlagItem italicItem = adapter.getItem(italicPos);

        if (italicItem == null) {
            return;
        }

        // Italic is allowed only for backgrounds other than 0 and 3, the ones the toggle tap
        // rejects, and is on if it already was or the dialog came from the toggle. E.g. choice 2
        // from the toggle gives true, while choice 0 always gives false and turns an enabled
        // toggle off.
        boolean italic = (which != 3 && which != 0) && (italicItem.isChecked() || anchorMode);
        ViewFlags flags = settings.getLayoutFlags();

        // The settings and the row are each written only when their value actually changes.
        if (flags.isItalic() != italic) {
            flags.setItalic(italic);
            settings.setLayoutFlags(flags);
        }

        if (italic != italicItem.isChecked()) {
            italicItem.setChecked(italic);
            adapter.notifyItemChanged(italicPos);
        }
    }

    /**
     * Builds the grid once and keeps it in iconGrid; later calls reuse it, so only the first call
     * takes its highlight from the setting. A view can have one parent only, so a reused grid is
     * first removed from the previous dialog's container, because adding a view that still has a
     * parent throws IllegalStateException.
     */
    public final void showIconGrid(final FlagItem item, final int position) {
        if (this.iconGrid == null) {
            this.iconGrid = new SegmentedBar(requireContext());

            int[] iconIds = new int[] {
                R.drawable.draw005e,
                R.drawable.draw005f,
                R.drawable.draw0060
            };

            this.iconGrid.setItemTextColor(ThemeDrawables.getTextColor(requireContext()));
            this.iconGrid.setItemHighlightColor(ThemeDrawables.getBorderColor(requireContext()));
            this.iconGrid.setItemDrawableTint(ThemeDrawables.getHintColor(requireContext()));
            this.iconGrid.setItemDrawaleHeight(ViewUtils.dpToPx(this.requireContext(), 90.0F));
            this.iconGrid.setItemDrawableWidth(ViewUtils.dpToPx(this.requireContext(), 50.0F));
            this.iconGrid.setItemTextSize(ThemeDrawables.getSpacing(this.requireContext()));
            this.iconGrid.setItemBackground(ResourceUtils.getDrawable(requireContext(), R.drawable.draw000e));
            this.iconGrid.setItemsFromResources(R.array.array0003, iconIds, settings.getVolumeKeyAction());
        } else {
            ((ViewGroup) this.iconGrid.getParent()).removeAllViews();
        }

        DialogBuilder tileDialog = DialogBuilder.create(requireContext())
            .setTitle2(R.string.str017b)
            .setCustomView(this.iconGrid);
        tileDialog.show();
        iconGrid.setHighlightChangedListener(which -> onSyncModeChanged(item, position, tileDialog, which));
    }

    /**
     * Saves the chosen index, marks OptionFlags highlighted, updates the row label from array0003
     * and closes the dialog.
     */
    private void onSyncModeChanged(FlagItem item, int position, DialogBuilder tileDialog, int which) {
        settings.setVolumeKeyAction(which);
        OptionFlags.getInstance().setHighlighted(true);
        item.setSubtitle(ThemeUtils.getStringArrayItem(requireContext(), R.array.array0003, which));
        adapter.notifyItemChanged(position);
        tileDialog.dismiss();
    }

    /**
     * Opens FontSettingsFragment; the item and position arguments are not used.
     */
    public final void openPlaybackScreen(FlagItem item, int position) {
        FragmentUtils.replaceWithClass(this, FontSettingsFragment.class);
    }
}
