/*
 * Exercises the saved-accounts list through three tests that share openList. openList starts the
 * Shell, waits for the encrypted repository's key, seeds three entries under two site names, and
 * opens the list from the password settings screen. The list puts one header item before each
 * name's accounts, so the seed gives five items: header, alice, bob, header, carol. Before
 * starting, the biometric prompt shadow and the auth cooldown are reset, so a user check passed in
 * an earlier test does not carry over. Lists are laid out at a fixed size so that child views
 * exist for getChildAt clicks.
 */
package app.ui;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import app.auth.AuthCooldown;
import app.password.EncryptedPasswordRepository;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.ui.itemlist.TextItem2;
import app.ui.util.FragmentUtils;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The saved-accounts list from the password settings: groups, search, copy and edit after the user check, multi-delete. */
@RunWith(RobolectricTestRunner.class)
public class SavedAccountsTest {

    /**
     * Runs every task queued on the main looper so far, so posted UI work has landed before the
     * next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static PasswordEntry entry(String name, String user, String pass) {
        PasswordEntry e = new PasswordEntry();
        e.setId(UUID.randomUUID().toString());
        e.setName(name);
        e.setUrl("https://" + name + "/login");
        e.setUsername(user);
        e.setPassword(pass);
        e.setNote("");
        e.setCreatedAt(System.currentTimeMillis());
        return e;
    }

    /**
     * Returns the first fragment of the type among the activity's top-level fragments, or null;
     * child fragment managers are not searched.
     */
    private static <T extends Fragment> T find(Shell shell, Class<T> type) {
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Measures and lays out at exactly 1080 by 4000 px; without a layout pass the RecyclerView has
     * no child views, and 4000 px is tall enough for every row here, so child index equals adapter
     * position.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /**
     * Set by openList and kept for the assertions and lookups in each test.
     */
    private Shell shell;
    private PasswordRepository store;

    private ItemListFragment openList() throws Exception {
        // Cooldown expiry 0 lies in the past, so the next copy or edit must prompt again.
        ShadowBiometricPrompt.reset();
        AuthCooldown.getInstance().expiresAt = 0;
        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        idle();
        EncryptedPasswordRepository repo = (EncryptedPasswordRepository) AppComponent2.getPasswordRepository();
        // Waits up to 100 × 50 ms = 5 s for the repository to set its key; the entries are stored
        // only after that.
        for (int i = 0; i < 100 && repo.encryptedKey == null; i++) Thread.sleep(50);
        store = repo;
        // Two accounts under example.com and one under other.org: two groups, 2 headers + 3 rows =
        // 5 items.
        store.upsertEntry(entry("example.com", "alice", "s3cret"));
        store.upsertEntry(entry("example.com", "bob", "hunter2"));
        store.upsertEntry(entry("other.org", "carol", "pw3"));

        FragmentUtils.addFragment(shell, PasswordSettingsFragment.class, null, "passwords");
        idle();
        PasswordSettingsFragment settings = find(shell, PasswordSettingsFragment.class);
        layout(settings.recyclerView);
        // Child 1 of the password settings list opens the saved-accounts list, checked by the
        // assertion below.
        settings.recyclerView.getChildAt(1).performClick();
        idle();
        ItemListFragment list = find(shell, ItemListFragment.class);
        assertNotNull("saved accounts list opened", list);
        // Loading is asynchronous, so the test waits for all five items before laying the list
        // out.
        waitFor(() -> list.adapter.getItemCount() == 5);
        layout(list.recyclerView);
        return list;
    }

    @Test
    public void listGroupsSearchesAndDeletesSelected() throws Exception {
        ItemListFragment list = openList();
        // one header per name, then its accounts
        assertTrue(list.adapter.getItems().get(0) instanceof TextItem2);
        assertEquals("alice", ((PasswordEntry) list.adapter.getItems().get(1)).getUsername());
        assertEquals("bob", ((PasswordEntry) list.adapter.getItems().get(2)).getUsername());
        assertTrue(list.adapter.getItems().get(3) instanceof TextItem2);

        // A search for "carol" keeps only her group: its header plus her row, 2 items.
        list.searchField.setText("carol");
        waitFor(() -> list.adapter.getItemCount() == 2);
        assertEquals("carol", ((PasswordEntry) list.adapter.getItems().get(1)).getUsername());
        list.searchField.setText("");
        waitFor(() -> list.adapter.getItemCount() == 5);
        // The item set changed twice, so a new layout pass is needed for child indexes to match
        // the full five-item list again.
        layout(list.recyclerView);

        // selection mode: pick alice and carol, delete both
        list.actionBar.findViewById(R.id.id00b1).performClick();
        idle();
        layout(list.recyclerView);
        // In the five-item layout child 1 is alice and child 4 is carol; the headers at 0 and 3
        // are not clicked.
        list.recyclerView.getChildAt(1).performClick();
        list.recyclerView.getChildAt(4).performClick();
        list.actionBar.findViewById(R.id.id00b0).performClick();
        idle();
        // Confirms the deletion in the dialog the delete action opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        idle();
        assertEquals(1, store.getAllEntries().size());
        assertEquals("bob", store.getAllEntries().get(0).getUsername());
        // Only bob remains: his group header plus his row.
        assertEquals(2, list.adapter.getItemCount());
    }

    @Test
    public void copyAndEditOnlyAfterUserCheck() throws Exception {
        ItemListFragment list = openList();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

        // copy the password: refused check, then granted
        list.recyclerView.getChildAt(2).performLongClick();
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id0082)).performItemClick(null, 1, 1);
        idle();
        ShadowBiometricPrompt.cancelCurrentSession();
        idle();
        // After a cancelled check the clipboard must be either empty or not holding bob's
        // password.
        assertTrue(!clipboard.hasPrimaryClip() || !"hunter2".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
        list.recyclerView.getChildAt(2).performLongClick();
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id0082)).performItemClick(null, 1, 1);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> clipboard.hasPrimaryClip());
        assertEquals("hunter2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // open bob in the editor: the check just passed, so within its cooldown no new prompt
        list.recyclerView.getChildAt(2).performClick();
        idle();
        AccountEditFragment edit = find(shell, AccountEditFragment.class);
        assertNotNull("editor opened", edit);
        // The editor fills its fields asynchronously: primaryInput holds the user name and
        // secondaryInput the password.
        waitFor(() -> "bob".equals(edit.primaryInput.getText().toString()));
        assertEquals("hunter2", edit.secondaryInput.getText().toString());
        edit.secondaryInput.setText("changed!");
        edit.saveChanges(false);
        waitFor(() -> find(shell, AccountEditFragment.class) == null);
        // Bob's id is read from list position 2, his row in the list both before and after the
        // edit.
        String bobId = ((PasswordEntry) list.adapter.getItems().get(2)).getId();
        assertEquals("changed!", store.getEntry(bobId).getPassword());
    }

    @Test
    public void newAccountNeedsPasswordAndNoDuplicate() throws Exception {
        ItemListFragment list = openList();
        // A null argument opens the editor empty, for a new account.
        list.openEditor(null);
        idle();
        AccountEditFragment edit = find(shell, AccountEditFragment.class);
        assertNotNull("editor opened for a new account", edit);
        // The URL goes in titleInput; the entry is stored under the host "example.com", as the
        // lookup at the end shows.
        edit.titleInput.setText("https://example.com/login");
        edit.primaryInput.setText("dave");
        edit.saveChanges(false);
        idle();
        // Saving without a password keeps the count at 3, and the editor stays open, so the same
        // fields are reused below.
        assertEquals("no password, nothing saved", 3, store.getAllEntries().size());

        // same site and user as a stored one: a conflict, not a second entry
        edit.primaryInput.setText("alice");
        edit.secondaryInput.setText("other");
        edit.saveChanges(false);
        idle();
        assertEquals(3, store.getAllEntries().size());

        // Changing the user to dave while "other" is still in the password field gives a valid,
        // non-conflicting entry, and the editor closes.
        edit.primaryInput.setText("dave");
        edit.saveChanges(false);
        waitFor(() -> find(shell, AccountEditFragment.class) == null);
        assertEquals(4, store.getAllEntries().size());
        assertNotNull(store.findIdByNameAndUsername("example.com", "dave"));
        // Six items: the example.com header with alice, bob and dave, then the other.org header
        // with carol.
        waitFor(() -> list.adapter.getItemCount() == 6);
        assertEquals(6, list.adapter.getItemCount());
    }
}
