/*
 * Drives the downloads screen end to end: a file is downloaded, the screen is opened from the
 * host's menu result, and its entry list is polled until filled. The search field then narrows the
 * list, and a delete is checked against both the task store and the folder on disk. Each step that
 * depends on background work waits with waitFor rather than asserting at once.
 */
package app.download;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import download.task.DownloadTask;

/**
 * The downloads screen (browser menu id 4, v://downloader) lists the app's own downloads, finds
 * them by name, and deletes one with its file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeekingOs.class)
public class RecentFilesScreenTest extends DownloadTestBase {

    /**
     * Runs each attached fragment through DownloadServiceTest.findScreen and keeps the first
     * non-null answer, so it yields null until the screen is attached.
     */
    RecentFilesFragment screen() {
        return shell.getSupportFragmentManager().getFragments().stream().map(DownloadServiceTest::findScreen)
                .filter(f -> f != null).findFirst().orElse(null);
    }

    @Test
    public void menuOpensDownloadsWhichListsSearchesAndDeletes() throws Exception {
        DownloadTask done = download(base + "/file.bin");
        assertEquals(100, done.getStatus());

        host.onMenuResult(4, 1);
        waitFor(() -> screen() != null);
        RecentFilesFragment screen = screen();
        assertNotNull(screen);
        waitFor(() -> screen.entries.size() > 0);
        assertTrue(screen.entries.getItems().stream().anyMatch(e -> e.getId() == done.getId() && "file.bin".equals(e.getName())));

        screen.searchField.setText("nothing-like-it");
        waitFor(() -> screen.entries.size() == 0);
        assertEquals(0, screen.entries.size());
        screen.searchField.setText("file");
        waitFor(() -> screen.entries.size() > 0);
        DownloadTask entry = screen.entries.getItems().stream().filter(e -> e.getId() == done.getId()).findFirst().get();

        assertTrue(screen.deleteEntry(entry, true));
        // Idling the main looper runs whatever work is queued there, so the task and file checks
        // below see the delete's outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, task());
        assertFalse(new File(folder.getRoot(), "file.bin").exists());
    }
}
