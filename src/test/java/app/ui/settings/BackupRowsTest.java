/*
 * Covers two rows of the general settings screen through their chooser dialogs and file pickers.
 * The bookmarks HTML row first imports a one-link bookmark file and then exports to another file,
 * and the exported HTML must contain that link. The backup row saves a zip while the zoom level is
 * 3; after the zoom is set to 1, the restore row reads the zip back and the zoom must return to 3.
 * Pickers are answered through the activity shadow with files in the cache directory.
 */
package app.ui.settings;

import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The general settings screen's bookmarks HTML row and backup rows, through their pickers. */
@RunWith(RobolectricTestRunner.class)
public class BackupRowsTest {

    /**
     * Linear scan of every stored item for an exact URL match.
     */
    private static boolean hasUrl(BookmarkStore store, String url) {
        for (BookmarkItem item : store.getAllItems()) {
            if (url.equals(item.getUrl())) return true;
        }
        return false;
    }

    /**
     * Opens the root settings, taps row 1 and returns the general settings screen it shows.
     */
    private static SettingsFragment5 general(Shell shell) {
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        return SettingsNav.find(shell, SettingsFragment5.class);
    }

    /** Answers the picker the screen just started with a file. */
    private static void pick(Shell shell, File file) {
        ShadowActivity activity = shadowOf(shell);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        SettingsNav.idle();
    }

    /**
     * Clicks the entry at the given position in the latest dialog's list; position and id are
     * passed as the same value.
     */
    private static void choose(int position) {
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.id0082);
        choices.performItemClick(null, position, position);
        SettingsNav.idle();
    }

    @Test
    public void bookmarksHtmlImportsAndExports() throws Exception {
        Shell shell = SettingsNav.start();
        SettingsFragment5 general = general(shell);
        BookmarkStore bookmarks = AppComponent2.getBookmarkStore();
        File in = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.html");
        // A minimal file in the NETSCAPE-Bookmark-file-1 format with one link, the only URL the
        // import should add.
        Files.write(in.toPath(), ("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
                + "<DT><A HREF=\"https://imported.example/\" ADD_DATE=\"1\">Imported</A>\n</DL><p>\n")
                .getBytes(StandardCharsets.UTF_8));

        SettingsNav.tapRow(general.recyclerView, 20);
        // Choice 1 starts the import picker, which is answered with the input file.
        choose(1);
        pick(shell, in);
        waitFor(() -> hasUrl(bookmarks, "https://imported.example/"));
        assertTrue(hasUrl(bookmarks, "https://imported.example/"));

        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.html");
        // Rows ignore a second tap within a short time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SettingsNav.tapRow(general.recyclerView, 20);
        // Choice 0 starts the export picker; the file given there is the destination to write.
        choose(0);
        pick(shell, out);
        // Writing is asynchronous, so the test waits until the file has content before reading it.
        waitFor(() -> out.length() > 0);
        String html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("HREF=\"https://imported.example/\""));
    }

    @Test
    public void backupRowSavesAZipTheRestoreRowReadsBack() throws Exception {
        Shell shell = SettingsNav.start();
        SettingsFragment5 general = general(shell);
        // Zoom level 3 marks the state captured in the backup.
        AppComponent2.getReaderSettings().setZoomLevel(3);

        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "all.zip");
        SettingsNav.tapRow(general.recyclerView, 22);
        Dialog options = ShadowDialog.getLatestDialog();
        // Confirms the backup options dialog, after which the save picker starts.
        options.findViewById(R.id.id00c5).performClick();
        SettingsNav.idle();
        pick(shell, zip);
        waitFor(() -> zip.length() > 0);
        assertTrue(zip.length() > 0);

        // Zoom level 1 makes the restore visible when the value goes back to 3; the one-second
        // idle before the tap keeps it from being ignored as a repeat tap.
        AppComponent2.getReaderSettings().setZoomLevel(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The restore row goes straight to its picker, with no chooser dialog.
        SettingsNav.tapRow(general.recyclerView, 21);
        pick(shell, zip);
        waitFor(() -> AppComponent2.getReaderSettings().getZoomLevel() == 3);
        assertEquals(3, AppComponent2.getReaderSettings().getZoomLevel());
    }
}
