/*
 * Lists theme folders with a check mark on the selected one, and lets the user select, delete or
 * import a theme. onViewCreated reads the stored selection from ReaderSettings.getStatusText,
 * builds the adapter and fills it through loadThemes from a DirectoryThemeSource rooted at the
 * skins dir. Import goes from pickZipFile to importTheme, then to unzipTheme on an io thread and
 * to onUnzipResult on the main thread, which inserts or refreshes a row. selectTheme writes the
 * choice back with setStatusText and offers an app restart; selectedTheme is the state that
 * bindItem, indexOfTheme and the click handlers share.
 */
package app.theme;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderListFragment;
import app.ui.util2.FileChooser;
import app.rx.bind.Observables;
import app.base.util.AppUtils;
import app.util2.FileUtils;
import app.util2.FileUtils2;
import app.util2.MenuItemHelper;
import app.util2.ZipUtils;
import inject.AppComponent2;
import app.flags.ReaderSettings;
import app.theme.source.DelegatingThemeSource;
import app.theme.source.DirectoryThemeSource;
import app.theme.source.ThemeInfo;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.progress.TopBar;
import app.result.Result;
import app.dialog.DialogBuilder;
import app.ui.itemlist.CheckItemView;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.ui.util.UiMessages;
import mark.viz.gp.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

// Theme list and importer.
//
// Row 0 is the default entry (empty name); the other rows are the theme
// folders found in the themes dir. New themes are imported from zip files.
public class ThemeImportFragment extends PlaceholderListFragment {

    public BaseAdapter2<ThemeInfo> adapter;
    public DelegatingThemeSource themeSource;
    public String themesDir;
    /**
     * Compared with ThemeInfo names; "" selects the default row, and null selects no row at all.
     */
    public String selectedTheme = null;
    public ReaderSettings settings;
    public final FileChooser filePicker = new FileChooser(this);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settings = AppComponent2.getReaderSettings();
        themesDir = FileUtils2.getSkinsDir(requireContext());
        themeSource =  new DelegatingThemeSource(new DirectoryThemeSource(themesDir));

        // The selected theme's name is stored in ReaderSettings under the status-text setting.
        selectedTheme = settings.getStatusText();
        adapter = new BaseAdapter2<ThemeInfo>(Collections.emptyList()) {

            @Override
            public View createView(Context context, ViewGroup parent) {
                RelativeLayout wrapper = new CheckItemView(context);
                wrapper.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                return wrapper;
            }

            @Override
            public void bindItem(ItemViewHolder holder, ThemeInfo info, int position) {
                // Only the row whose name equals selectedTheme gets the check mark; the default
                // row's "" matches when selectedTheme is "".
                holder.setChecked2(CheckItemView.checkId, (info.getName() != null) &&
                        info.getName().equals(getSelectedTheme(ThemeImportFragment.this)));
                holder.setText2(CheckItemView.titleId, info.getTitle());
                holder.setVisible(CheckItemView.subtitleId, false);
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // set listeners;
        adapter.setClickListener((itemView, position) -> onItemClick(itemView, position));
        // A long press opens the delete dialog; onItemLongClick refuses row 0.
        adapter.setLongClickListener((itemView, position) -> onItemLongClick(itemView, position));

        loadThemes();
    }

    @Override
    public void configureHeader(TopBar bar) {
        MenuItemHelper.setupItem(bar, getString(R.string.str02f5));
        // The top bar item starts the zip import through onImportClicked.
        bar.addMenuItem(new TopBar.TopBarItem(1, 1,
                        ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328),
                        getString(R.string.str01da)),
                this::onImportClicked);

    }

    // common

    public final void importTheme(Uri path) {
        // A null Uri does nothing.
        if (path == null) {
            return;
        }

        Single.fromCallable(() -> {
                    return unzipTheme(path);
                })
                // unzip in the background;
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onUnzipResult, Timber::w);

    }

    /**
     * Runs on an io thread. A missing display name, a negative size, or a size above 12 * 1048576
     * = 12,582,912 bytes gives an empty Result without reading the stream.
     */
    private Result unzipTheme(Uri path) {
        // validate size;
        String name = FileUtils.getDisplayName(requireContext(), path);
        long length = FileUtils.getSize(requireContext(), path);

        ThemeInfo themeInfo = null;
        if ((name != null) && (length >= 0) && (length <= (12 * 1048576L))) {
            // valid size
            final InputStream source = FileUtils.openInputStream2(requireContext(), path);
            // keep only the last path part of the display name;
            name = new File(name).getName();

            // strip a short extension;
            final int extStart = name.lastIndexOf('.');
            // Only a dot within the last five characters is treated as an extension. For example
            // "ocean.zip" has its dot at 5 with length 9, and 5 >= 4, so it becomes "ocean".
            // "my.theme.folder" has its last dot at 8 with length 15, and 8 < 10, so it is kept
            // whole.
            if (extStart >= 0 && extStart >= name.length() - 5) {
                name = name.substring(0, extStart);
            }
            // Names like these would resolve to themesDir itself or to its parent, so the stream
            // is closed and an empty Result is returned.
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                try {
                    if (source != null) {
                        source.close();
                    }
                } catch (IOException e) {
                    Timber.w(e);
                }
                return Result.ofNullable(themeInfo);
            }

            final File dstFolder = new File(themesDir, name);
            Timber.d("unzip to %s", dstFolder.getAbsolutePath());

            // A ThemeInfo is made only when the unzip reports success and the folder exists; its
            // name and title are both the folder name.
            final boolean result = ZipUtils.unzipStream(source, dstFolder.getAbsolutePath());
            if (result && dstFolder.exists()) {
                // create ThemeInfo;
                themeInfo = new ThemeInfo(dstFolder.getName(), dstFolder.getName(), dstFolder.lastModified());
            }
        }

        return Result.ofNullable(themeInfo);
    }

    /**
     * An empty Result shows the str01db popup.
     */
    private void onUnzipResult(Result result) {
        if (result.isPresent()) {
            final ThemeInfo themeInfo = (ThemeInfo) result.get();
            final int position = indexOfTheme(themeInfo.getName());
            // indexOfTheme returns -1 when the name is not found. The test is > 0, so the default
            // row at 0 never counts as a match. A folder already listed is only rebound; a new one
            // goes in at row 1, right below the default row.
            if (position > 0) {
                // refresh existing theme;
                adapter.notifyItemChanged(position);
            } else {
                // insert new theme;
                adapter.addItem(1, themeInfo);
            }
        } else {
            UiMessages.showPopup(requireContext(), getString(R.string.str01db));
        }
    }

    /**
     * Returns the name of the selected theme.
     * @param fragment ThemeImportFragment
     */
    public static String getSelectedTheme(ThemeImportFragment fragment) {
        return fragment.selectedTheme;
    }

    // delete and select item

    private void onItemClick(View view, int position) {
        Timber.d("item click: %d", position);

        // Clicking the row that is already selected does nothing. Otherwise both the old row (when
        // it is listed, current >= 0) and the new row rebind, so the check mark moves.
        int current = indexOfTheme(selectedTheme);
        if (current == position) {
            // same item clicked;
            return;
        }

        // make current selected;
        ThemeInfo themeInfo = adapter.getItem(position);
        selectTheme(themeInfo.getName());

        if (current >= 0) {
            adapter.notifyItemChanged(current);
        }
        adapter.notifyItemChanged(position);
    }

    private boolean onItemLongClick(View view, int position) {
        // The default row cannot be deleted; false leaves that long press unhandled.
        if (position == 0)
            return false;
        final ThemeInfo themeInfo = adapter.getItem(position);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0013)
                .setMessage(getString(R.string.str00e4, themeInfo.getTitle()))
                .setPositiveButton(android.R.string.ok,
                        (v, result) -> onDeleteConfirmed(themeInfo, position, v, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    private void onDeleteConfirmed(ThemeInfo themeInfo, int position, View v,
            DialogBuilder.DialogResult result) {
        // When the source fails to delete, the list is left as it was and nothing is shown.
        if (!themeSource.deleteTheme(themeInfo.getName()))
            return;
        adapter.removeItem(position);

        // When the deleted theme was the selected one, the selection falls back to the default "",
        // which also brings up the restart dialog.
        if ((selectedTheme != null) && selectedTheme.equals(themeInfo.getName())) {
            // deleted selected theme;
            selectTheme("");
            // refresh default item;
            adapter.notifyItemChanged(0);
        }
    }

    // loading and pick

    public final void loadThemes() {
        // The source returns a new list, and loadThemes changes it by inserting the default entry
        // at index 0.
        List<ThemeInfo> themes = themeSource.listThemes();
        // prepend the default entry;
        themes.add(0, new ThemeInfo("", getString(R.string.str00dc), 0L));

        // set items;
        adapter.setItems(themes);
    }

    /**
     * Linear search by name; a null name never matches, because String.equals(null) is false, so
     * the result is -1.
     */
    public final int indexOfTheme(String name) {
        final int count = adapter.getItemCount();
        for (int i = 0; i < count; i ++) {
            ThemeInfo theme = adapter.getItem(i);
            if ((theme.getName() != null) && theme.getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final void pickZipFile() {
        filePicker.pick(new String[] {"application/zip"}, this::importTheme);
    }

    /**
     * The name is saved before the dialog shows, so Cancel keeps the new selection stored; the
     * dialog only offers a restart.
     */
    public final void selectTheme(String name) {
        selectedTheme = name;
        settings.setStatusText(name);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str02f2)
                .setMessage(R.string.str02a4)
                .setPositiveButton(R.string.str00c5,
                        (v, result) -> {
                            onRestartConfirmed(v, result);
                        })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }
    private void onRestartConfirmed(View v, DialogBuilder.DialogResult result) {
        // restart app;
        AppUtils.restartApp(requireContext());
    }
    private void onImportClicked(View view) {
        pickZipFile();
    }
}
