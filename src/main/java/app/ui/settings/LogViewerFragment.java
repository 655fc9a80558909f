/*
 * Shows the contents of the log files written by AsyncFileLogger trees in a selectable monospace
 * TextView, below a device-info header. Files are read on an io thread in chunks of up to 128
 * lines. Each chunk is requested when the scroll view reaches its exact bottom, whether after a
 * scroll or after a layout. logFiles, fileIndex, fileOffset and loading form one read cursor that
 * readLogChunk advances and reloadLog resets. The toolbar can delete all logs, which reloads the
 * view if any file was removed, or zip them with an info.txt and hand the archive to a mail app or
 * a share target. reloadLog uses menu and logView, so configureHeader and createContentView must
 * have run before onViewCreated calls it.
 */
package app.ui.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.fastscroll.FastScrollScrollView;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.ui2.AsyncFileLogger;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.theme.ThemeDrawables;
import app.ui.util.ViewUtils;
import app.util2.CacheCleaner;
import app.util2.FileUtils2;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;
import app.util2.ZipUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import mark.viz.gp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogViewerFragment extends BaseListFragment {
    /**
     * Set in configureHeader; reloadLog uses it to show or hide the toolbar items.
     */
    public TopBar menu;
    /**
     * Replaced by each reloadLog; zipLogs may append info.txt to this same list.
     */
    public List<File> logFiles;
    /**
     * Index of the file being read; it moves on past each finished or missing file, and equal to
     * logFiles.size() means every file has been read.
     */
    public int fileIndex = 0;
    /**
     * True while a chunk read is in flight, so repeated scroll and layout events do not start
     * overlapping reads; appendLogText clears it.
     */
    public boolean loading = false;
    /**
     * Characters already read from the current file, counted as each line's length plus one for
     * its newline, and handed to skip on the next read.
     */
    public long fileOffset = 0;
    public TextView logView;

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        reloadLog();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup group) {
        final FastScrollScrollView container = new FastScrollScrollView(requireContext()) {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Runs the bottom check on every scroll step; most steps stop at the exact-bottom
                // test.
                loadNextChunkAtBottom(this);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Text that fits without scrolling fires no scroll event, so the same check runs
                // after each layout and the next chunk follows a short one.
                loadNextChunkAtBottom(this);
            }
        };
        final ScrollView scrollView = new ViewAnchor<>(
                container,
                new FrameLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                .apply(v -> {
                    // Stretches the text view to at least the viewport height, so short text has
                    // its bottom at the view height when scrollY is 0 and the bottom check still
                    // passes.
                    v.setFillViewport(true);
                    ViewStyles.applyOverScrollMode(v);
                    ViewStyles.applyFastScroll(v);
                }).getView();

        logView = (TextView) new ViewAnchor<>(
                new TextView(requireContext()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPadding(ViewUtils.dpToPx(requireContext(), 16.0F))
                .apply(this::styleLogView)
                .getView();
        // The text view is the scroll view's only child, so it is the last child that
        // loadNextChunkAtBottom measures.
        scrollView.addView(logView);
        return scrollView;
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        this.menu = toolbar;
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str00d9);
        TopBar.TopBarItem item = new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0,
                ThemeDrawables.getIcon(requireContext(), R.drawable.draw002e, R.string.str032d),
                getString(R.string.str0013));
        toolbar.addMenuItem(item, this::onDeleteLogsClick);

        item = new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0,
                ThemeDrawables.getIcon(requireContext(), R.drawable.draw0090, R.string.str0376),
                getString(R.string.str0032));
        toolbar.addMenuItem(item, this::onZipLogsClick);
    }

    private void loadNextChunkAtBottom(ScrollView view) {
        final int count = view.getChildCount();
        // No child yet means there is nothing to measure.
        if (count <= 0) {
            return;
        }
        final View child = view.getChildAt(count - 1);
        // Loads only at the exact bottom: child bottom 2400, height 800 and scrollY 1600 give 0
        // and load, while scrollY 1500 gives 100 and does nothing.
        if (child.getBottom() - (view.getHeight() + view.getScrollY()) == 0) {
            loadNextChunk();
        }
    }

    private void styleLogView(TextView view) {
        view.setTextIsSelectable(true);
        view.setTypeface(Typeface.MONOSPACE);
        // The text size in pixels is taken from the theme's icon size.
        TextStyles.setTextSizePx(view, app.ui.theme.ThemeDrawables.getIconSize(requireContext()));
        TextStyles.setThemeTextColor(view);
        ViewStyles.setTextDirection(view, false);
    }

    private void onDeleteLogsClick(View view) {
        // Passes the current list; confirmDeleteLogs does nothing when it is null or empty.
        confirmDeleteLogs(logFiles);
    }

    private void onZipLogsClick(View view) {
        zipLogs(logFiles);
    }

    private void onDeleteLogsConfirmed(List<File> files, View view, DialogBuilder.DialogResult result) {
        // countExistingLogs deletes each file in the list and counts how many deletions succeeded.
        countExistingLogs(files);
    }

    public final void confirmDeleteLogs(final List<File> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0013)
                .setMessage(getString(R.string.str00e4, "logs"))
                .setPositiveButton(R.string.str0013,
                        (v, which) -> onDeleteLogsConfirmed(files, v, which))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    public final void zipLogs(final List<File> files) {
        // An empty list returns before any loading dialog is shown.
        if (files.size() <= 0) {
            return;
        }
        final DialogBuilder dialog = DialogBuilder.create(requireContext())
                .setLoadingMessage(R.string.a0s)
                .setCancelable2(false)
                .setCanceledOnTouchOutside(false);
        dialog.show();

        // The zip and info.txt are written in the directory of the first log file.
        final File dir = files.get(0).getParentFile();
        // The file name carries the local time to the second in yyyyMMdd-HHmmss form.
        final String filename = "via-log-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(System.currentTimeMillis()) + ".zip";
        final File zipFile = new File(dir, filename);
        // Gathered here on the main thread, so the background callable needs no Context.
        final String info = KeyboardUtils.getDeviceInfo(requireContext());
        // Because of subscribeOn(Schedulers.io()), this callable runs on an io thread and the
        // result comes back on the main thread.
        Observable.fromCallable(() -> {
            File file = new File(dir, "info.txt");
            FileUtils2.writeFileText(file, info);
            // Appends to the same list held in logFiles, so the info file then counts as a log for
            // later delete or zip actions; a second zip does not add it twice.
            if (!files.contains(file)) {
                // Appends to the same list held in logFiles, so the info file then counts as a log
                // for later delete or zip actions, and a second zip does not add it twice.
                files.add(file);
            }
            // The Boolean from zipFiles reaches onZipReady as b; only true together with an
            // existing file leads to sending.
            return ZipUtils.zipFiles(zipFile.getAbsolutePath(), files);
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(b ->
                        onZipReady(zipFile, dialog, b), throwable -> {
                    // On an error the loading dialog is closed and no message is shown.
                    dialog.dismiss();
                });
    }

    private void onZipReady(File zipFile, DialogBuilder dialog, Boolean result) {
        // prefer sending by e-mail, fall back to a plain share
        if (result && zipFile.exists()) {
            // sendEmail returns false when startActivity throws, for example when no app handles
            // the mail intent, and the archive is then offered through a plain share.
            if (!sendEmail(zipFile)) {
                shareFile(zipFile);
            }
        }
        dialog.dismiss();
    }

    public final boolean sendEmail(File zipFile) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Via Issue Report");

        Uri uri = Uri.fromFile(zipFile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(requireContext(), "mark.via.provider", zipFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // NEW_TASK lets the chosen app open in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same URI handling as sendEmail, but with a zip MIME type and no recipient or
     * subject, so any app that accepts a zip can receive it.
     */
    public final void shareFile(File zipFile) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        Uri uri = Uri.fromFile(zipFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(requireContext(), "mark.via.provider", zipFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Deletes every file in the list on an io thread and reports the number of successful
     * deletions to onCountLoaded on the main thread.
     */
    public void countExistingLogs(final List<File> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        Single.fromCallable(() -> {
            int count = 0;
            for (File file : files) {
                // Only deletions that report success are counted, so files that are already gone
                // add nothing.
                if (CacheCleaner.deleteRecursively(file)) {
                    count++;
                }
            }
            return count;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onCountLoaded, Throwable::printStackTrace);
    }

    private void onCountLoaded(Integer count) {
        // valid files existed and were deleted
        if (count > 0) {
            // reloadLog lists the files again and hides the toolbar items if no log file with
            // content is left.
            reloadLog();
        }
    }

    public final List<File> listLogFiles() {
        final List<File> files = new ArrayList<>();
        // Only planted trees that are AsyncFileLogger instances add a path; other Timber trees are
        // skipped.
        final List<Timber.Tree> trees = Timber.forest();
        for (Timber.Tree tree : trees) {
            if (tree instanceof AsyncFileLogger) {
                files.add(new File(((AsyncFileLogger) tree).getFilePath()));
            }
        }
        final List<File> result = new ArrayList<>();
        for (File file : files) {
            // Missing paths, directories and empty files are dropped, so a log that has not been
            // written to yet gives an empty list.
            if (file.exists() && file.isFile() && file.length() > 0) {
                result.add(file);
            }
        }
        return result;
    }

    public final void loadNextChunk() {
        // A read already in flight absorbs this request; the next scroll or layout at the bottom
        // asks again.
        if (loading) {
            return;
        }
        // Once fileIndex reaches the file count, bottom events no longer start reads.
        if (fileIndex >= 0 && fileIndex < logFiles.size()) {
            loading = true;
            // The chunk is read on an io thread and appended on the main thread; errors are only
            // logged through Timber.
            Observable.fromCallable(
                    this::readLogChunk)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromLiveData(getViewLifecycleOwner()))
                    .subscribe(
                            this::appendLogText,
                            Timber::e);
        }
    }

    /**
     * Reads up to 128 lines of the current file, starting at fileOffset, and moves the cursor on.
     * It returns a Serializable because the missing-file branch returns the StringBuilder itself
     * and the normal branch returns a String.
     */
    private Serializable readLogChunk() {
        StringBuilder text = new StringBuilder();
        // missing file: move on to the next one
        if (!(logFiles.get(fileIndex)).exists()) {
            // A missing file gives empty text and moves the cursor to the next file at offset 0.
            fileIndex++;
            fileOffset = 0;
            return text;
        }
        try (InputStreamReader isr = new InputStreamReader(new FileInputStream(logFiles.get(fileIndex)), "UTF-8");
             BufferedReader reader = new BufferedReader(isr)) {
            String line = null;
            // skip returns how many characters it actually skipped, so a file that has shrunk
            // below the saved offset leaves fileOffset at its real end.
            fileOffset = reader.skip(fileOffset);
            int count;
            for (count = 0; count < 128; count++) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // A line "abc" adds 4, its three characters plus the newline that readLine
                // removed.
                fileOffset += line.length() + 1;
                text.append(line).append("\n");
            }
            // At EOF?  Go to the next file.
            if (line == null) {
                fileIndex++;
                fileOffset = 0;
            }
        } catch (IOException e) {
            // On a read error the text gathered so far is returned, and fileIndex and fileOffset
            // keep their values from before the failure.
            e.printStackTrace();
        }
        return text.toString();
    }

    private void appendLogText(Serializable text) {
        // Cleared before appending, so the next bottom check can request the following chunk.
        loading = false;
        logView.setTextIsSelectable(false);
        logView.append((CharSequence) text);
        logView.setTextIsSelectable(true);
    }

    public final void reloadLog() {
        logFiles = listLogFiles();
        // The toolbar items in group 0 are shown only while at least one non-empty log file
        // exists.
        menu.setGroupVisible(0, !logFiles.isEmpty());
        // setText replaces everything shown before, so every reload starts again with the device
        // info header.
        logView.setText(KeyboardUtils.getDeviceInfo(requireContext()));
        logView.append("\n\n");

        fileIndex = 0;
        fileOffset = 0;
        // Resetting loading lets the first chunk start even if an earlier read was still marked as
        // in flight.
        loading = false;
        loadNextChunk();
    }
}
