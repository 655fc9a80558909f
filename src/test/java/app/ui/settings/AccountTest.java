/*
 * Drives the cloud account screen against an AccountServer created by the test. It walks the
 * browser menu, root settings and general settings to a TabHostFragment, takes the AccountFragment
 * among its child fragments and points it at that server. It then logs in, uploads, downloads into
 * an emptied bookmark store, logs out, fails and repeats a login, and deletes the account. Login
 * state is read through ReaderSettings.isDoubleTap, true after a login and false after log out or
 * deletion. Dialog buttons are found by their visible text in the latest dialog's view tree.
 */
package app.ui.settings;

import static mark.via.Waits.settle;
import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.browser.ActionHost;
import app.flags.ReaderSettings;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.ListItem;
import inject.AppComponent2;
import mark.via.Shell;

/** The cloud account screen (settings -> sync): log in, upload, download, log out, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private AccountServer server;
    private Shell shell;

    @After
    public void stop() {
        // Stops the server after the test even when an assertion failed; the check covers a
        // failure before it was assigned.
        if (server != null) server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickOk() throws InterruptedException {
        click(android.R.string.ok);
    }

    /**
     * Waits for a showing dialog, then clicks the view whose text equals the string resource; if
     * no view has that text, findText returns null and the click throws NullPointerException.
     */
    private void click(int button) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        findText(dialog.getWindow().getDecorView(), shell.getString(button)).performClick();
        idle();
    }

    /**
     * Linear scan of every stored item for an exact URL match.
     */
    private static boolean hasUrl(BookmarkStore store, String url) {
        for (BookmarkItem item : store.getAllItems()) {
            if (url.equals(item.getUrl())) return true;
        }
        return false;
    }

    @Test
    public void logInUploadDownloadLogOutAndDelete() throws Exception {
        server = new AccountServer();
        ReaderSettings prefs = AppComponent2.getReaderSettings();
        prefs.setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        FragmentManager fm = shell.getSupportFragmentManager();
        idle();
        ((ActionHost) fm.findFragmentByTag(Shell.TAG_BROWSER)).onMenuResult(10, 1);
        idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(1, ""));
        idle();
        ((SettingsFragment5) fm.findFragmentByTag("SettingsFragment5")).onItemClick(null, 0, new FlagItem(26, ""));
        idle();
        TabHostFragment tabs = null;
        // Keeps the last TabHostFragment found, or null, which the assertion rejects.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof TabHostFragment) tabs = (TabHostFragment) f;
        }
        assertNotNull(tabs);
        AccountFragment account = null;
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) account = (AccountFragment) f;
        }
        assertNotNull(account);
        // The test points the account calls at the stand-in on this machine.
        account.serverConfig = server;

        // Login is asynchronous; waitFor blocks until the flag turns true, and the server must
        // then know the account.
        account.login("alice", "pw1");
        waitFor(prefs::isDoubleTap);
        assertTrue(prefs.isDoubleTap());
        assertTrue(server.accounts.containsKey("alice"));

        BookmarkStore bookmarks = AppComponent2.getBookmarkStore();
        BookmarkItem item = new BookmarkItem();
        item.id = "c1";
        item.url = "https://cloud.example/";
        item.title = "Cloud";
        // A local bookmark whose URL must come back from the server after the store is emptied.
        assertTrue(bookmarks.updateItem(item));

        // upload all data
        account.onItemClick(null, 0, new FlagItem(5, ""));
        clickOk();
        waitFor(() -> server.data.containsKey("alice"));
        // The server keeps uploaded data per user, keyed by data kind, and bookmarks are among
        // them.
        assertTrue(server.data.get("alice").containsKey("bookmark"));
        // the upload's end message comes after the server has the data: close it first
        String ended = shell.getString(mark.viz.gp.R.string.str00f9);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ended) != null);
        clickOk();

        // download and import into an emptied store
        bookmarks.clearAll();
        bookmarks.reset();
        account.onItemClick(null, 0, new FlagItem(4, ""));
        clickOk();
        waitFor(() -> hasUrl(bookmarks, "https://cloud.example/"));
        assertTrue(hasUrl(bookmarks, "https://cloud.example/"));

        // log out
        account.onItemClick(null, 0, new FlagItem(2, ""));
        clickOk();
        assertFalse(prefs.isDoubleTap());

        // a wrong password is refused; the right one logs in again
        account.login("alice", "nope");
        // A refused login changes nothing observable, so the test settles for a while instead of
        // waiting on a condition.
        settle();
        assertFalse(prefs.isDoubleTap());
        account.login("alice", "pw1");
        waitFor(prefs::isDoubleTap);
        assertTrue(prefs.isDoubleTap());

        // delete the account, confirmed with its password
        account.onItemClick(null, 0, new FlagItem(6, ""));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Types the password into the first EditText of the delete dialog, then presses the button
        // labelled with that string.
        findEdit(dialog.getWindow().getDecorView()).setText("pw1");
        click(mark.viz.gp.R.string.str00b4);
        waitFor(() -> !server.accounts.containsKey("alice"));
        assertFalse(server.accounts.containsKey("alice"));
        assertEquals(false, prefs.isDoubleTap());
    }

    /**
     * Depth-first search for the first TextView whose text has the same characters as the given
     * string; returns null if none matches.
     */
    private static android.widget.TextView findText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first EditText under the root, or null.
     */
    private static EditText findEdit(android.view.View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
