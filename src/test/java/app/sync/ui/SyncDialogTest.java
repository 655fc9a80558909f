/*
 * Walks from the browser menu through settings to the sync screen, fills the account dialog's
 * pages through their EditTexts and buttons, then starts syncs from the account row's icon. The
 * server demands Basic auth for user:secret, so a saved wrong password must end in the failure
 * dialog with no upload, while the right one uploads. What the form saved is read back from the
 * security fragment's lock manager config. Each step is followed by idle, which advances the main
 * looper by a second so that transactions, pager moves and dialogs settle before the next lookup.
 */
package app.sync.ui;

import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import app.bookmark.BookmarkItem;
import app.browser.ActionHost;
import app.security.SecurityFragment;
import app.sync.WebDavTestServer;
import app.sync.storage.WebDavConfig;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.IconItemView;
import app.ui.itemlist.ListItem;
import app.ui.settings.SettingsFragment2;
import app.ui.settings.SettingsFragment5;
import app.ui.settings.TabHostFragment;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The sync dialog's pages driven through their own fields and buttons, then a sync with what they saved. */
@RunWith(RobolectricTestRunner.class)
public class SyncDialogTest {

    /**
     * Built only inside openSyncScreen, so stop() guards against null when a test fails before
     * that point.
     */
    private WebDavTestServer server;
    private SecurityFragment security;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private static void idle() {
        // idleFor also runs tasks delayed by up to one second, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Settings -> sync row 26 -> the sync screen, with one bookmark to sync. */
    private void openSyncScreen() throws Exception {
        server = new WebDavTestServer();
        // Only this exact header is accepted, so both the password and its Basic encoding matter.
        server.requiredAuth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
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
        // The security fragment is a child of the TabHostFragment, not of the activity's manager;
        // if several match, the last one wins.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof TabHostFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof SecurityFragment) security = (SecurityFragment) c;
                }
            }
        }
        assertNotNull(security);
        // A bookmark with no folder or timestamps set, enough for the push to carry its URL.
        BookmarkItem item = new BookmarkItem();
        item.id = "d1";
        item.url = "https://dialog.example/";
        item.title = "Dialog";
        assertTrue(AppComponent2.getBookmarkStore().updateItem(item));
    }

    /** The account row: a tap opens the sync dialog, its icon starts a two-way sync. */
    private View accountRow() {
        idle();
        // Position 0 is the account row; its view holder exists only once the list has laid out,
        // which the idle call gives it time to do.
        return security.recyclerView.findViewHolderForAdapterPosition(0).itemView;
    }

    private SyncTabsFragment openDialog() {
        accountRow().performClick();
        idle();
        // The dialog is added to the security fragment's child manager under the class's simple
        // name.
        SyncTabsFragment dialog = (SyncTabsFragment) security.getChildFragmentManager()
                .findFragmentByTag(SyncTabsFragment.class.getSimpleName());
        assertNotNull(dialog);
        return dialog;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(SyncTabsFragment dialog, Class<T> type) {
        idle();
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            // Only pages that already have a view are returned, because callers go straight to
            // requireView.
            if (type.isInstance(f) && f.getView() != null) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Argument order is URL, user, then password, matching the three fields below.
     */
    private static void fill(Fragment form, String url, String user, String password) {
        ((EditText) form.requireView().findViewById(R.id.id0040)).setText(url);
        ((EditText) form.requireView().findViewById(R.id.id0041)).setText(user);
        ((EditText) form.requireView().findViewById(R.id.id003a)).setText(password);
    }

    private WebDavConfig saved() {
        // The cast assumes a WebDAV storage config; before anything is saved, getConfig is null
        // and this throws.
        return (WebDavConfig) security.lockManager.getConfig().getStorageConfig();
    }

    private void sync() throws InterruptedException {
        // taps within a second of the last sync are ignored
        Thread.sleep(1100);
        accountRow().findViewById(IconItemView.iconId).performClick();
    }

    private static String dialogTitle(Dialog d) {
        // Yields null for no dialog or no title view, so the polling comparison never throws.
        TextView title = d == null ? null : d.findViewById(R.id.id00e4);
        return title == null ? null : String.valueOf(title.getText());
    }

    @Test
    public void formSavesTheAccountAndASyncChecksItsPassword() throws Exception {
        openSyncScreen();
        SyncTabsFragment dialog = openDialog();
        AccountFormFragment form = page(dialog, AccountFormFragment.class);
        // a new account without a password is refused: the dialog stays open, nothing is saved
        fill(form, server.url(), "user", "");
        // With an empty password the confirm button is refused for a new account.
        form.requireView().findViewById(R.id.id00cb).performClick();
        idle();
        assertTrue(dialog.isAdded());
        // Nothing is saved while the form is refused.
        assertNull(security.lockManager.getConfig());
        form.passwordEdit.setText("wrong");
        form.requireView().findViewById(R.id.id00cb).performClick();
        idle();
        // Any non-empty password is accepted without contacting the server; only the later sync
        // finds it wrong.
        assertFalse(dialog.isAdded());
        assertEquals(server.url(), saved().getUrl());
        assertEquals("user", saved().getUser());

        // the wrong password: the sync reports its errors and nothing reaches the server
        sync();
        String failed = security.getString(R.string.str0316);
        // The failure dialog appears asynchronously, so the test polls for its title.
        waitFor(() -> failed.equals(dialogTitle(ShadowDialog.getLatestDialog())));
        assertEquals(failed, dialogTitle(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // The refused upload leaves no file on the server.
        assertNull(server.files.get("/dav/Via/bookmarks.html"));

        // the form shows the saved address and user, the secret stays hidden; the right one is entered
        dialog = openDialog();
        form = page(dialog, AccountFormFragment.class);
        assertEquals(server.url(), form.urlEdit.getText().toString());
        assertEquals("user", form.userEdit.getText().toString());
        // The password field comes back empty even though a password is saved.
        assertEquals("", form.passwordEdit.getText().toString());
        form.passwordEdit.setText("secret");
        form.requireView().findViewById(R.id.id00cb).performClick();
        idle();
        // The new password replaces the saved wrong one.
        assertEquals("secret", saved().getPassword());

        sync();
        waitFor(() -> server.files.get("/dav/Via/bookmarks.html") != null);
        assertNotNull(server.files.get("/dav/Via/bookmarks.html"));
        assertTrue(new String(server.files.get("/dav/Via/bookmarks.html"), StandardCharsets.UTF_8)
                .contains("https://dialog.example/"));

        // confirmed again with the password left empty: the saved one is kept
        dialog = openDialog();
        // Confirming with the password field left empty keeps the saved password rather than
        // clearing it.
        page(dialog, AccountFormFragment.class).requireView().findViewById(R.id.id00cb).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertEquals("secret", saved().getPassword());
    }

    @Test
    public void pathPageSetsTheRemoteFolderTheSyncUses() throws Exception {
        openSyncScreen();
        SyncTabsFragment dialog = openDialog();
        AccountFormFragment form = page(dialog, AccountFormFragment.class);
        fill(form, server.url(), "user", "secret");
        // This button moves the pager to page 1, the remote path page.
        form.requireView().findViewById(R.id.id00bf).performClick();
        idle();
        assertEquals(1, dialog.viewPager.getCurrentItem());
        RemotePathFragment path = page(dialog, RemotePathFragment.class);
        ((EditText) path.requireView().findViewById(R.id.id003b)).setText(" Phone/ ");
        // This button returns the pager to page 0, the account form.
        path.requireView().findViewById(R.id.id0061).performClick();
        idle();
        assertEquals(0, dialog.viewPager.getCurrentItem());
        form = page(dialog, AccountFormFragment.class);
        form.requireView().findViewById(R.id.id00cb).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertEquals("/Phone", saved().getPath());

        sync();
        waitFor(() -> server.files.get("/dav/Phone/bookmarks.html") != null);
        assertNotNull(server.files.get("/dav/Phone/bookmarks.html"));
        // With a path set, nothing is written under the default folder.
        assertNull(server.files.get("/dav/Via/bookmarks.html"));
    }
}
