/*
 * Robolectric tests for restoring backups from the general settings screen. openSettings and the
 * third test reach SettingsFragment5 the same way: they set consent, build Shell, pass the browser
 * a menu result and open the settings list entry, draining the main looper after each step. The
 * tests cover three cases. An older JSON text backup is restored through onBackupPicked. A
 * bookmark section whose text yields nothing leaves the store untouched. A password-protected ZIP
 * restored with a wrong password brings back every part except the passwords, and the right
 * password brings those back too. Background restores are awaited with waitFor before each
 * assertion.
 */
package app.backup2;

import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

import app.backup.BackupUtils;
import app.backup.BookmarkBackup;
import app.browser.SettingsHolder;
import java.util.UUID;

import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.browser.ActionHost;
import app.password.EncryptedPasswordRepository;
import app.password.PasswordEntry;
import app.ui.settings.SettingsFragment2;
import app.ui.settings.SettingsFragment5;
import app.ui.itemlist.ListItem;
import inject.AppComponent2;
import mark.via.Shell;

/** The settings screen's ZIP backup with a password, restored from the same screen. */
@RunWith(RobolectricTestRunner.class)
public class ZipBackupTest {

    /**
     * Runs the pending main-looper tasks, so queued fragment transactions take effect before the
     * next lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every stored item for an exact URL match and returns true on the first hit.
     */
    private static boolean hasUrl(BookmarkStore store, String url) {
        for (BookmarkItem item : store.getAllItems()) {
            if (url.equals(item.getUrl())) return true;
        }
        return false;
    }

    /** Shell -> menu settings -> general settings, the screen with the backup rows. */
    private static SettingsFragment5 openSettings() {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FragmentManager fm = shell.getSupportFragmentManager();
        idle();
        ActionHost host = (ActionHost) fm.findFragmentByTag(Shell.TAG_BROWSER);
        host.onMenuResult(10, 1);
        idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(1, ""));
        idle();
        return (SettingsFragment5) fm.findFragmentByTag("SettingsFragment5");
    }

    /**
     * Stores one bookmark and fails the test at once if the store refuses it.
     */
    private static void storeBookmark(BookmarkStore bookmarks, String id, String url, String title) {
        BookmarkItem item = new BookmarkItem();
        item.id = id;
        item.url = url;
        item.title = title;
        assertTrue(bookmarks.updateItem(item));
    }

    @Test
    public void olderTextBackupImportsFromTheRestoreRow() throws Exception {
        SettingsFragment5 settings = openSettings();
        BookmarkStore bookmarks = AppComponent2.getBookmarkStore();
        storeBookmark(bookmarks, "old1", "https://old.example/", "Old");

        Map<String, String> sections = BackupUtils.buildExportMap(AppComponent2.getReaderSettings(),
                AppComponent2.getHistoryStore(), AppComponent2.getSiteRepository(), AppComponent2.getFilterEngine(),
                SettingsHolder.getPreferences().getScriptStore(), bookmarks, false);
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.txt");
        Files.write(text.toPath(), new JSONObject(sections).toString().getBytes(StandardCharsets.UTF_8));

        // The two calls empty the store, so only the restore can bring the old bookmark back.
        bookmarks.clearAll();
        bookmarks.reset();
        assertFalse(hasUrl(bookmarks, "https://old.example/"));
        // The text backup is not recognised as an archive, so onBackupPicked has to import it as
        // text.
        assertFalse(settings.isValidArchive(Uri.fromFile(text)));
        settings.onBackupPicked(Uri.fromFile(text));
        waitFor(() -> hasUrl(bookmarks, "https://old.example/"));
        assertTrue(hasUrl(bookmarks, "https://old.example/"));
    }

    @Test
    public void olderTextBackupWithNoReadableBookmarkKeepsTheCurrentOnes() {
        BookmarkStore bookmarks = AppComponent2.getBookmarkStore();
        storeBookmark(bookmarks, "keep1", "https://keep.example/", "Keep");

        // Reading stops at the leading blank line, so the section yields no bookmark.
        String section = android.util.Base64.encodeToString(
                "\n{\"url\":\"https://later.example/\"}".getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT);
        // The import returns false and the existing bookmark remains, so a section that yields no
        // entries does not clear the store.
        assertFalse(new BookmarkBackup(bookmarks).importData(section));
        assertTrue(hasUrl(bookmarks, "https://keep.example/"));
    }

    @Test
    public void passwordZipRestoresAllPartsAndRefusesAWrongPassword() throws Exception {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FragmentManager fm = shell.getSupportFragmentManager();
        idle();
        ActionHost host = (ActionHost) fm.findFragmentByTag(Shell.TAG_BROWSER);
        host.onMenuResult(10, 1);
        idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(1, ""));
        idle();
        SettingsFragment5 settings = (SettingsFragment5) fm.findFragmentByTag("SettingsFragment5");
        assertNotNull(settings);

        BookmarkStore bookmarks = AppComponent2.getBookmarkStore();
        storeBookmark(bookmarks, "b1", "https://kept.example/", "Kept");
        EncryptedPasswordRepository passwords = (EncryptedPasswordRepository) AppComponent2.getPasswordRepository();
        // Polls up to 100 times at 50 ms, five seconds in all, until the repository's encrypted
        // key is set, before any entry is stored.
        for (int i = 0; i < 100 && passwords.encryptedKey == null; i++) Thread.sleep(50);
        PasswordEntry entry = new PasswordEntry();
        entry.setId(UUID.randomUUID().toString());
        entry.setName("example.com");
        entry.setUrl("https://example.com/login");
        entry.setUsername("alice");
        entry.setPassword("s3cret");
        entry.setNote("");
        // The stored username and password are what the final assertions expect to read back after
        // the right-password restore.
        assertTrue(passwords.upsertEntry(entry));

        app.data.model.HistoryItem favorite = new app.data.model.HistoryItem();
        favorite.setUrl("https://fav.example/");
        favorite.setTitle("Fav");
        // A favorite is stored in history, and its URL is later checked as the first sorted
        // history item after the restore.
        AppComponent2.getHistoryStore().updateAll(java.util.Collections.singletonList(favorite));
        // A zoom level of 3 marks the settings part. It is reset to 1 before the restore and must
        // read 3 again afterwards.
        AppComponent2.getReaderSettings().setZoomLevel(3);

        // Export everything (settings, bookmarks, favorites, history, tabs, passwords) with a password.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip");
        settings.exportFlags = 0x3f;
        settings.pendingPassword = "right horse";
        // The export flags and password were set on the fragment beforehand. The archive is
        // written in the background, so the test then polls for a non-empty file.
        settings.writeBackupFile(Uri.fromFile(zip), "backup.zip");
        waitFor(() -> zip.length() > 0);
        assertTrue(zip.length() > 0);
        // The written file must be recognised as an archive, unlike the text backup in the first
        // test.
        assertTrue(settings.isValidArchive(Uri.fromFile(zip)));

        // Wipe, then restore with a wrong password: the other parts come back, the passwords don't.
        bookmarks.clearAll();
        bookmarks.reset();
        // Deletes the single stored entry by its id, so the password store is empty before the
        // restore.
        passwords.deleteById(passwords.getAllEntries().get(0).getId());
        AppComponent2.getHistoryStore().clearAll();
        AppComponent2.getReaderSettings().setZoomLevel(1);
        assertTrue(passwords.isEmpty());
        // A wrong password does not stop the whole restore; the assertions below show every part
        // except the passwords coming back.
        settings.restoreArchive(Uri.fromFile(zip), "wrong");
        // The parts are restored one after another in the background: wait for all of them.
        waitFor(() -> hasUrl(bookmarks, "https://kept.example/")
                && AppComponent2.getReaderSettings().getZoomLevel() == 3
                && !AppComponent2.getHistoryStore().getAllSorted().isEmpty());
        assertTrue(hasUrl(bookmarks, "https://kept.example/"));
        // The password part is still empty after the restore with the wrong password.
        assertTrue(passwords.isEmpty());
        assertEquals(3, AppComponent2.getReaderSettings().getZoomLevel());
        assertEquals("https://fav.example/", AppComponent2.getHistoryStore().getAllSorted().get(0).getUrl());

        // A second restore of the same archive, now with the export password, brings the password
        // entry back.
        settings.restoreArchive(Uri.fromFile(zip), "right horse");
        waitFor(() -> !passwords.isEmpty());
        // Exactly one entry is expected, and it decrypts to the username and password stored
        // before the export.
        assertEquals(1, passwords.getAllDecrypted().size());
        assertEquals("s3cret", passwords.getAllDecrypted().get(0).getPassword());
        assertEquals("alice", passwords.getAllDecrypted().get(0).getUsername());
    }
}
