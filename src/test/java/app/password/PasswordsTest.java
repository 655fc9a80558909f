/*
 * Tests saved accounts under Robolectric through the real app graph. start() builds the browser
 * activity, and ready() waits until EncryptedPasswordRepository has its key, since every store
 * call in these tests comes after that wait. entry() builds test accounts, each with a fresh
 * random id, so upserts add rows instead of replacing one. The settings screen returned by
 * openSettings is laid out so its rows exist as children that can be clicked by position. Export
 * and import go through ShadowBiometricPrompt and the document result intents.
 */
package app.password;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.browser.ActionHost;
import app.browser.CredentialDialog;
import app.ui.PasswordSettingsFragment;
import app.ui.util.FragmentUtils;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** Saved accounts: the encrypted store, the HTTP auth picker, CSV export/import behind the user check. */
@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {

    /**
     * This builds a plain intent for the browser activity, with no page address.
     */
    private Shell start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), Shell.class));
    }

    private Shell start(Intent intent) {
        // The agreement state is set before the activity is built.
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shell;
    }

    /** The store prepares its key in the background; wait as a caller on the UI would. */
    private static EncryptedPasswordRepository ready(PasswordRepository repository) throws InterruptedException {
        EncryptedPasswordRepository store = (EncryptedPasswordRepository) repository;
        // The loop polls up to 100 times at 50 ms, about five seconds, for the background key. If
        // the key is still missing, the test fails with "key ready".
        for (int i = 0; i < 100 && store.encryptedKey == null; i++) Thread.sleep(50);
        assertNotNull("key ready", store.encryptedKey);
        return store;
    }

    private static PasswordEntry entry(String name, String user, String pass) {
        PasswordEntry e = new PasswordEntry();
        // A random id keeps every built entry distinct, so storing two of them gives two rows.
        e.setId(UUID.randomUUID().toString());
        e.setName(name);
        e.setUrl("https://" + name + "/login");
        e.setUsername(user);
        e.setPassword(pass);
        e.setNote("");
        e.setCreatedAt(System.currentTimeMillis());
        return e;
    }


    @Test
    public void loginOfferedOnSameHostOnlyAndKeptAcrossRestart() throws Exception {
        // The VIEW intent makes the browser's current page example.com/members. The HTTP auth
        // request below is raised from that page.
        Shell shell = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/members"))
                .setClass(RuntimeEnvironment.getApplication(), Shell.class));
        ready(AppComponent2.getPasswordRepository()).upsertEntry(entry("example.com", "alice", "s3cret"));

        // a new process: new graph, new store over the same database, settings and key store
        AppComponent2.component = null;
        AppComponent2.init(RuntimeEnvironment.getApplication());
        EncryptedPasswordRepository store = ready(AppComponent2.getPasswordRepository());
        // The entry was stored with the url /login, yet it is found from /members, so matching is
        // done on the host and not the path.
        List<PasswordEntry> found = store.findByDomain("https://example.com/members");
        assertEquals(1, found.size());
        assertEquals("s3cret", store.getEntry(found.get(0).getId()).getPassword());
        // The listed entry does not carry the plain password. Only getEntry gives it back
        // decrypted.
        assertFalse("s3cret".equals(found.get(0).getPassword()));
        assertTrue(store.findByDomain("https://other.org/").isEmpty());

        // another host than the page's asks for HTTP auth: the dialog offers that host's account
        store.upsertEntry(entry("auth.example.org", "bob", "hunter2"));
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        WebView view = host.currentItem().getCurrentWebView();
        // The auth request names auth.example.org, which differs from the page's host. The dialog
        // lists accounts for the requesting host.
        view.getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler(), "auth.example.org", "members");
        shadowOf(Looper.getMainLooper()).idle();
        CredentialDialog dialog = (CredentialDialog) host.getChildFragmentManager().findFragmentByTag("credential");
        assertNotNull("credential dialog shown", dialog);
        // The dialog's list loads asynchronously, so the test waits for it before counting.
        waitFor(() -> !dialog.adapter.getItems().isEmpty());
        assertEquals(1, dialog.adapter.getItems().size());
        assertEquals("bob", ((PasswordEntry) dialog.adapter.getItems().get(0)).getUsername());
    }

    @Test
    public void excludedDomainIsNotOfferedSaving() throws Exception {
        start();
        PasswordRepository store = ready(AppComponent2.getPasswordRepository());
        assertTrue(store.isDomainAllowed("https://bank.example/login"));
        // Excluding /login also excludes /other on the same host. Clearing it through the root
        // address makes the host allowed again.
        store.setExcluded("https://bank.example/login", true);
        assertFalse(store.isDomainAllowed("https://bank.example/other"));
        assertTrue(store.isDomainAllowed("https://shop.example/"));
        store.setExcluded("https://bank.example/", false);
        assertTrue(store.isDomainAllowed("https://bank.example/login"));
    }

    private PasswordSettingsFragment openSettings(Shell shell) {
        FragmentUtils.addFragment(shell, PasswordSettingsFragment.class, null, "passwords");
        shadowOf(Looper.getMainLooper()).idle();
        PasswordSettingsFragment screen = (PasswordSettingsFragment) shell.getSupportFragmentManager().findFragmentByTag("passwords");
        // The list is laid out 4000 pixels tall so that every row becomes a child view that
        // getChildAt can reach.
        RecyclerView list = screen.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return screen;
    }

    @Test
    public void csvExportThenImportGivesSameEntries() throws Exception {
        // The biometric shadow keeps state in static fields, so it is reset at the start of each
        // test.
        ShadowBiometricPrompt.reset();
        Shell shell = start();
        PasswordRepository store = ready(AppComponent2.getPasswordRepository());
        // The comma and quote in this password check that export quotes fields and import reads
        // them back unchanged.
        store.upsertEntry(entry("example.com", "alice", "pa,ss\"word"));
        store.upsertEntry(entry("other.org", "bob", "hunter2"));
        PasswordSettingsFragment screen = openSettings(shell);

        // export (row 4): the user check, then the document to write
        screen.recyclerView.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The document request is only started after the check succeeds, so it is read after this
        // call.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // This cache file stands in for the document the user picks. Its file URI is handed back
        // as the result.
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.csv");
        Intent create = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(shell).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        // Waiting for a non-empty file shows only that writing has started. The extra sleep gives
        // the rest of the content time to be written before it is read.
        waitFor(() -> csv.length() > 0);
        Thread.sleep(200);
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("name,url,username,password,note\n"));
        assertTrue(text, text.contains("hunter2"));

        // import (row 3) into an emptied store
        List<PasswordEntry> before = store.getAllDecrypted();
        for (PasswordEntry e : before) store.deleteById(e.getId());
        assertTrue(store.isEmpty());
        screen.recyclerView.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        waitFor(() -> !store.isEmpty());
        List<String> expected = new ArrayList<>();
        // Each entry is reduced to name, username, password and url. Ids, notes and creation times
        // are not compared, and both lists are sorted because import order is not checked.
        for (PasswordEntry e : before) expected.add(e.getName() + "|" + e.getUsername() + "|" + e.getPassword() + "|" + e.getUrl());
        List<String> actual = new ArrayList<>();
        for (PasswordEntry e : store.getAllDecrypted()) actual.add(e.getName() + "|" + e.getUsername() + "|" + e.getPassword() + "|" + e.getUrl());
        expected.sort(null);
        actual.sort(null);
        assertEquals(expected, actual);
    }

    @Test
    public void exportRefusedWhenCheckFails() throws Exception {
        ShadowBiometricPrompt.reset();
        Shell shell = start();
        ready(AppComponent2.getPasswordRepository()).upsertEntry(entry("example.com", "alice", "s3cret"));
        PasswordSettingsFragment screen = openSettings(shell);

        screen.recyclerView.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A lockout error from the check must not lead to a document request.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no document asked for", shadowOf(shell).getNextStartedActivityForResult());

        // Two seconds of main-looper time pass before the second attempt.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        screen.recyclerView.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the check must refuse the export as well.
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no document asked for", shadowOf(shell).getNextStartedActivityForResult());
    }
}
