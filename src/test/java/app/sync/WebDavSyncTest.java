/*
 * Drives the sync source of a Robolectric-built browser activity against a local WebDAV test
 * server, checking what lands in the server's in-memory file map and what comes back into local
 * stores. Setup builds the activity, takes the sync source from the browser fragment's presenter
 * and configures a WebDAV account; teardown stops the server. Most tests seed local data through
 * the shared stores, run a sync call that must return an empty error list, then wipe local state
 * to show that a pull restores it. The tree helper flattens bookmarks into strings so snapshots
 * taken before and after can be compared as sets.
 */
package app.sync;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.bookmark.BookmarkFlowTest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.browser.ActionHost;
import app.data.model.HistoryItem;
import app.history.HistoryStore;
import app.sync.data.SyncConfigStore;
import app.sync.data.SyncSource;
import app.sync.storage.SyncingConfig;
import app.sync.storage.WebDavConfig;
import inject.AppComponent2;
import mark.via.Shell;

/** Bookmarks synced through the browser's sync source with a WebDAV server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebDavSyncTest {

    /**
     * A fresh server per test, started in start() and stopped in stop(); tests read and edit its
     * files and modified maps directly, keyed by full path such as /dav/Via/bookmarks.html.
     */
    private WebDavTestServer server;
    private SyncSource sync;
    private ActivityController<Shell> controller;
    /**
     * Taken from the app component when the test instance is built; items written here are the
     * ones a push is expected to upload and a pull to restore.
     */
    private final BookmarkStore store = AppComponent2.getBookmarkStore();

    @Before
    public void start() throws Exception {
        server = new WebDavTestServer();
        // Set before the activity is built so that setup starts from this agreement state.
        AppComponent2.getReaderSettings().setAgreementState(1);
        controller = Robolectric.buildActivity(Shell.class).setup();
        Shell shell = controller.get();
        // Runs the fragment transactions posted during setup, so the browser fragment can be found
        // by its tag on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes that the fragment under TAG_BROWSER is an ActionHost.
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        sync = host.presenter.syncSource;
        assertNotNull(sync);
        // WebDAV (type 1), enabled, bookmarks only (16).
        sync.setConfig(new SyncingConfig("dav", 1, 16 | 1,
                new WebDavConfig(server.url(), "user", "secret", false, null)));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void add(String url, String title, String folderId) {
        BookmarkItem item = new BookmarkItem();
        // The id comes from the URL's hash, so adding the same URL twice overwrites one item
        // rather than adding a second.
        item.id = "id" + url.hashCode();
        item.url = url;
        item.title = title;
        item.folderId = folderId;
        // Both timestamps are the same value, in seconds.
        item.createdAt = item.updatedAt = System.currentTimeMillis() / 1000;
        // A failed write fails the test here, while seeding, rather than later in a confusing
        // assertion.
        assertTrue(store.updateItem(item));
    }

    /** Each item as "folder path | title | url", sorted. */
    private TreeSet<String> tree() {
        TreeSet<String> out = new TreeSet<>();
        for (BookmarkItem item : store.getAllItems()) {
            StringBuilder path = new StringBuilder();
            String id = item.getFolderId();
            while (id != null && !id.isEmpty()) {
                // A parent id with no matching folder would make getFolder's result null and throw
                // here.
                BookmarkFolder folder = store.getFolder(id);
                path.insert(0, "/" + folder.getTitle());
                id = folder.getParentFolderId();
            }
            // Being a set, identical lines collapse into one, so two identical bookmarks count
            // once.
            out.add(path + " | " + item.getTitle() + " | " + item.getUrl());
        }
        return out;
    }

    @Test
    public void pushedBookmarksPullIntoAnEmptyProfileAsTheSameTree() {
        long now = System.currentTimeMillis() / 1000;
        assertTrue(store.updateFolder(new BookmarkFolder("f1", "News", "", 0, now, now)));
        add("https://a.example/", "Alpha", "");
        add("https://b.example/", "Beta", "f1");
        TreeSet<String> before = tree();
        // One line per bookmark; the folder itself adds no line, only a path prefix.
        assertEquals(2, before.size());

        // Push with the true argument; the returned list holds sync errors, so empty means
        // success, and the bookmarks file must now be on the server.
        assertEquals(Collections.emptyList(), sync.getItems(true));
        byte[] html = server.files.get("/dav/Via/bookmarks.html");
        assertNotNull(html);
        assertTrue(new String(html, StandardCharsets.UTF_8).contains("https://b.example/"));

        // An empty profile: no bookmarks, no local copies of the synced files.
        store.clearAll();
        store.reset();
        ((SyncConfigStore) sync).syncer.deleteTempDirectory();
        // Local state is now empty, so everything the next call produces must come from the
        // server.
        assertTrue(store.getAllItems().isEmpty());

        // The pull must rebuild the identical set, folder path included, not just the URLs.
        assertEquals(Collections.emptyList(), sync.getPendingItems(true));
        assertEquals(before, tree());
    }

    @Test
    public void mergeKeepsBothSidesNewItems() {
        // Pushed at once, so the server holds only Remote.
        add("https://remote.example/", "Remote", "");
        assertEquals(Collections.emptyList(), sync.getItems(true));

        store.clearAll();
        store.reset();
        // After the wipe the local side holds only Local, the exact opposite of the server.
        add("https://local.example/", "Local", "");

        // A merge must keep both sides' items rather than let either overwrite the other.
        assertEquals(Collections.emptyList(), sync.getUploadItems(true));
        List<String> urls = new ArrayList<>();
        for (BookmarkItem item : store.getAllItems()) urls.add(item.getUrl());
        assertTrue(urls.toString(), urls.contains("https://remote.example/"));
        assertTrue(urls.toString(), urls.contains("https://local.example/"));

        // Pushing after the merge gives the server both items too.
        assertEquals(Collections.emptyList(), sync.getItems(true));
        // The second push after the merge must carry both URLs up.
        String html = new String(server.files.get("/dav/Via/bookmarks.html"), StandardCharsets.UTF_8);
        assertTrue(html.contains("https://remote.example/") && html.contains("https://local.example/"));
    }

    @Test
    public void browserStopSyncsAtMostOnceInThreeMinutes() throws Exception {
        add("https://first.example/", "First", "");
        // Leaving the browser starts a sync round in the background.
        controller.pause().stop();
        // The round runs in the background, so the check polls until the file appears.
        waitFor(() -> server.files.get("/dav/Via/bookmarks.html") != null);
        assertTrue(new String(server.files.get("/dav/Via/bookmarks.html"), StandardCharsets.UTF_8)
                .contains("https://first.example/"));

        // Back and away again at once: the round is not due yet, so nothing new goes up.
        add("https://second.example/", "Second", "");
        // Returns and leaves again straight away, well inside the three-minute window after the
        // first round.
        controller.start().resume().pause().stop();
        // The sleep gives a background round time to run, and idle flushes main-thread posts, so
        // the absence check below is not merely racing an upload.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Second is still missing, showing that the throttled round did not upload.
        assertFalse(new String(server.files.get("/dav/Via/bookmarks.html"), StandardCharsets.UTF_8)
                .contains("https://second.example/"));

        // A forced round still runs.
        assertEquals(Collections.emptyList(), sync.getDownloadItems(true));
        // The forced round ignores the time gate and uploads Second.
        assertTrue(new String(server.files.get("/dav/Via/bookmarks.html"), StandardCharsets.UTF_8)
                .contains("https://second.example/"));
    }

    @Test
    public void favoritesAndSettingsGoUpAndComeBack() {
        // Adds 32 and 64 to the earlier bookmark and enabled bits; the assertions below expect
        // favorites.txt and settings.txt besides bookmarks.html.
        sync.setConfig(new SyncingConfig("dav", 1, 16 | 32 | 64 | 1,
                new WebDavConfig(server.url(), "user", "secret", false, null)));
        HistoryStore history = AppComponent2.getHistoryStore();
        HistoryItem favorite = new HistoryItem();
        favorite.setUrl("https://fav.example/");
        favorite.setTitle("Fav");
        history.updateAll(Collections.singletonList(favorite));
        assertEquals(1, history.getAllSorted().size());
        // Zoom 3 is the value that must come back from the server later.
        AppComponent2.getReaderSettings().setZoomLevel(3);
        add("https://b.example/", "Beta", "");

        assertEquals(Collections.emptyList(), sync.getItems(true));
        assertNotNull(server.files.get("/dav/Via/favorites.txt"));
        assertNotNull(server.files.get("/dav/Via/settings.txt"));

        history.clearAll();
        // Changed locally so that a restore to 3 is visible; the temp directory is then deleted so
        // the pull cannot reuse local copies.
        AppComponent2.getReaderSettings().setZoomLevel(1);
        ((SyncConfigStore) sync).syncer.deleteTempDirectory();
        assertEquals(Collections.emptyList(), sync.getPendingItems(true));
        // The pull writes the settings file's values back over the local ones.
        assertEquals(3, AppComponent2.getReaderSettings().getZoomLevel());
        assertEquals(1, history.getAllSorted().size());
        assertEquals("https://fav.example/", history.getAllSorted().get(0).getUrl());
    }

    @Test
    public void credentialsAreSentWhenAskedAndFailuresAreReported() {
        // The server now demands this exact Basic header for user:secret; any other credentials
        // are refused.
        server.requiredAuth = "Basic " + java.util.Base64.getEncoder()
                .encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        add("https://a.example/", "Alpha", "");
        assertEquals(Collections.emptyList(), sync.getItems(true));
        assertNotNull(server.files.get("/dav/Via/bookmarks.html"));

        // a wrong password: the push fails with a push error
        sync.setConfig(new SyncingConfig("dav2", 1, 16 | 1,
                new WebDavConfig(server.url(), "user", "wrong", false, null)));
        // The new config carries the wrong password, so the push yields exactly one error, with
        // the push code.
        List<SyncError> errors = sync.getItems(true);
        assertEquals(1, errors.size());
        assertEquals(SyncError.ERROR_CANNOT_PUSH, errors.get(0).code);

        // nothing on the server to pull: an override pull fails, local bookmarks stay
        server.requiredAuth = null;
        // Auth is lifted first, so the failure below comes from the missing file and not from
        // credentials.
        server.files.remove("/dav/Via/bookmarks.html");
        errors = sync.getPendingItems(true);
        assertEquals(1, errors.size());
        assertEquals(SyncError.ERROR_CANNOT_PULL_OVERRIDE, errors.get(0).code);
        // The failed override pull leaves the one local bookmark in place.
        assertEquals(1, store.getAllItems().size());
    }

    @Test
    public void twoWaySyncPullsARemoteChangeMadeElsewhere() {
        add("https://a.example/", "Alpha", "");
        assertEquals(Collections.emptyList(), sync.getDownloadItems(true));
        String html = new String(server.files.get("/dav/Via/bookmarks.html"), StandardCharsets.UTF_8);

        // another device adds a bookmark and uploads later
        String line = null;
        // Keeps the last line containing the URL, since each match overwrites the earlier one.
        for (String l : html.split("\n")) {
            if (l.contains("https://a.example/")) line = l;
        }
        assertNotNull(html, line);
        // Inserts a copy of that line right after it, with the URL changed to c.example and the
        // title changed from Alpha to Gamma.
        String changed = html.replace(line, line + "\n" + line.replace("https://a.example/", "https://c.example/")
                .replace("Alpha", "Gamma"));
        server.files.put("/dav/Via/bookmarks.html", changed.getBytes(StandardCharsets.UTF_8));
        // Raising the stored modified time by 5000 makes the remote file look newer than the one
        // the last sync saw.
        server.modified.put("/dav/Via/bookmarks.html", server.modified.get("/dav/Via/bookmarks.html") + 5000);

        // The two-way sync must pull in c.example while keeping a.example.
        assertEquals(Collections.emptyList(), sync.getDownloadItems(true));
        TreeSet<String> urls = new TreeSet<>();
        for (BookmarkItem item : store.getAllItems()) urls.add(item.getUrl());
        assertTrue(urls.toString(), urls.contains("https://a.example/"));
        assertTrue(urls.toString(), urls.contains("https://c.example/"));
    }
}
