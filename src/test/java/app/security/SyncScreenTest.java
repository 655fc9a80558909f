/*
 * Drives the app shell through its menus to the security screen inside the settings tab host,
 * saves a WebDAV account through the sync dialog's view model, stores a bookmark and starts a
 * two-way sync. It then waits for the bookmark export to appear on a local WebDAV test server.
 * Every UI step is followed by idling the main looper, so fragment transactions and posted work
 * finish before the next lookup by tag.
 */
package app.security;

import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import app.bookmark.BookmarkItem;
import app.browser.ActionHost;
import app.sync.WebDavTestServer;
import app.sync.storage.WebDavConfig;
import app.sync.ui.SyncTabsFragment;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.ListItem;
import app.ui.settings.SettingsFragment2;
import app.ui.settings.SettingsFragment5;
import app.ui.settings.TabHostFragment;
import inject.AppComponent2;
import mark.via.Shell;

/** The sync screen (settings -> sync, second tab): a WebDAV account set in its dialog, then a two-way sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreenTest {

    /**
     * Created inside the test; the null check in stop covers a failure before it exists.
     */
    private WebDavTestServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private static void idle() {
        // Runs every task queued on the main looper; fragment commits are posted, so a lookup by
        // tag right after one would return null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountSetInTheDialogSyncsBookmarksToTheServer() throws Exception {
        server = new WebDavTestServer();
        // Stored before the Shell activity is built and set up.
        AppComponent2.getReaderSettings().setAgreementState(1);
        AppComponent2.getReaderSettings().setMinimumWidth(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FragmentManager fm = shell.getSupportFragmentManager();
        idle();
        ((ActionHost) fm.findFragmentByTag(Shell.TAG_BROWSER)).onMenuResult(10, 1);
        idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(1, ""));
        idle();
        ((SettingsFragment5) fm.findFragmentByTag("SettingsFragment5")).onItemClick(null, 0, new FlagItem(26, ""));
        idle();
        // The security screen is a child of a TabHostFragment rather than of the activity's
        // manager, so each tab host's children are searched and the last match is kept.
        SecurityFragment security = null;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof TabHostFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof SecurityFragment) security = (SecurityFragment) c;
                }
            }
        }
        assertNotNull(security);

        security.showSyncDialog();
        idle();
        SyncTabsFragment dialog = (SyncTabsFragment) security.getChildFragmentManager()
                .findFragmentByTag(SyncTabsFragment.class.getSimpleName());
        assertNotNull(dialog);
        // what the account form's confirm button hands on
        dialog.viewModel.saveAccount(server.url(), "user", "secret");
        idle();
        // The saved account must reach the security screen's lock manager as a WebDAV config with
        // the same URL.
        assertNotNull(security.lockManager.getConfig());
        assertEquals(server.url(), ((WebDavConfig) security.lockManager.getConfig().getStorageConfig()).getUrl());

        BookmarkItem item = new BookmarkItem();
        item.id = "s1";
        item.url = "https://synced.example/";
        item.title = "Synced";
        // updateItem returns true once the bookmark is stored; this is the entry the sync has to
        // export.
        assertTrue(AppComponent2.getBookmarkStore().updateItem(item));

        // the mode dialog's third choice: two-way sync
        security.startVerification(1);
        // The sync finishes off the test thread, so the test polls until the server holds the
        // file; the next assertNotNull fails if the wait ended without it.
        waitFor(() -> server.files.get("/dav/Via/bookmarks.html") != null);
        assertNotNull(server.files.get("/dav/Via/bookmarks.html"));
        // The uploaded bytes, decoded as UTF-8, must contain the bookmark's URL.
        assertTrue(new String(server.files.get("/dav/Via/bookmarks.html"), StandardCharsets.UTF_8)
                .contains("https://synced.example/"));
    }
}
