/*
 * Drives the page-password flow under Robolectric without real pages. open() builds the browser
 * once per test and replays WebView client callbacks so the page scripts are injected. report()
 * then posts the JSON that the page script would send through the "via" bridge. Each test reads
 * the outcome from three places: the current snackbar (the save offer), host.passPanel (the
 * account strip) and the password repository. Tests must call open() before report(), because
 * report() uses the bridge captured by the last open(). dismissOffer() comes first, so that an
 * offer left over from an earlier test cannot pass as a new one.
 */
package app.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.browser.ActionHost;
import app.browser.web.page.JsBridge;
import app.flags.ViewFlags;
import inject.AppComponent2;
import mark.via.Shell;
import ui.snackbar.Snackbar;
import ui.snackbar.SnackbarManager;

/**
 * Site passwords in pages: the page script reports a login form and the login sent from it on the
 * "via" bridge; the browser offers saving it, and later shows the host's saved accounts on the
 * password strip, which types the chosen one into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PagePasswordsTest {

    /**
     * These fields are filled by open(). JUnit makes a new instance for each test, so host is null
     * at the start of each test and built only on that test's first open().
     */
    private ActionHost host;
    private WebView view;
    private JsBridge bridge;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The browser on a page of the given address, with the page's scripts injected. */
    private void open(String url) throws InterruptedException {
        // Later calls in the same test reuse the browser and only load a new page in whichever tab
        // is current.
        if (host == null) {
            AppComponent2.getReaderSettings().setAgreementState(1);
            Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
            idle();
            host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
            EncryptedPasswordRepository store = (EncryptedPasswordRepository) AppComponent2.getPasswordRepository();
            // The key is prepared in the background. The loop polls up to 100 times at 50 ms,
            // about five seconds, before the assertion fails.
            for (int i = 0; i < 100 && store.encryptedKey == null; i++) Thread.sleep(50);
            assertNotNull("key ready", store.encryptedKey);
        }
        // The current WebView is read again on every call, because a test may switch tabs between
        // pages.
        view = host.presenter.currentWebView();
        view.loadUrl(url);
        // Robolectric's WebView does not load pages, so the client's start and finish callbacks
        // are called by hand. The finish callback is where the scripts get evaluated.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // The injected script must carry action 107, the same action that report() posts.
        assertTrue("login script injected", shadowOf(view).getLastEvaluatedJavascript().contains("action=107"));
        bridge = (JsBridge) shadowOf(view).getJavascriptInterface("via");
    }

    /** What the page script posts: a login form on the page, or (with a password) the login sent. */
    private void report(String url, String username, String password) throws Exception {
        // With a null password only the url is sent, which reports a login form. With a password,
        // the username and password are added, which reports a login that was sent.
        JSONObject message = new JSONObject().put("action", 107).put("url", url);
        if (password != null) message.put("username", username).put("password", password);
        // Passing the bridge's own secret is what makes the message accepted.
        // messageWithoutTheSecretIsIgnored sends a different string instead.
        bridge.postMessage(bridge.getSecret(), message.toString());
        idle();
    }

    /** The save offer shown for the login, or null. */
    private static Snackbar offer() {
        Snackbar shown = SnackbarManager.getInstance().current;
        // A snackbar that exists but is not shown counts as no offer.
        if (shown == null || !shown.isShown()) return null;
        return shown;
    }

    /** The password settings' switch, as its row sets it. */
    private static void setSaving(boolean on) {
        // The flags are read, changed and written back, so the other layout flags keep their
        // values.
        ViewFlags flags = AppComponent2.getReaderSettings().getLayoutFlags();
        flags.setPasswordsEnabled(on);
        AppComponent2.getReaderSettings().setLayoutFlags(flags);
    }

    private static void dismissOffer() {
        SnackbarManager.getInstance().dismiss(false);
    }

    @Test
    public void loginSentIsOfferedSavingThenFilledOnSameHostOnly() throws Exception {
        dismissOffer();
        open("https://example.com/login");
        report("https://example.com/login", null, null);
        // No account is stored for this host yet, so a reported form must leave the strip hidden.
        assertEquals("no saved account, no strip", View.GONE, host.passPanel.getVisibility());

        report("https://example.com/login", "alice", "s3cret");
        Snackbar offer = offer();
        assertNotNull("saving offered", offer);
        ViewGroup bar = (ViewGroup) offer.getView();
        // The first child of the snackbar's layout holds the username. The last child is the
        // action that saves.
        assertEquals("alice", ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
        PasswordRepository store = AppComponent2.getPasswordRepository();
        // The lookup uses the site root, although the login came from /login.
        List<PasswordEntry> saved = store.findByDomain("https://example.com/");
        assertEquals(1, saved.size());
        assertEquals("alice", saved.get(0).getUsername());
        // The password is checked through getEntry. PasswordsTest shows that entries returned by
        // findByDomain do not hold the plain password.
        assertEquals("s3cret", store.getEntry(saved.get(0).getId()).getPassword());

        // the same login sent again is not offered again
        dismissOffer();
        report("https://example.com/login", "alice", "s3cret");
        assertNull(offer());

        // a new password for the same user is offered and replaces the old one
        report("https://example.com/login", "alice", "n3w");
        bar = (ViewGroup) offer().getView();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
        saved = store.findByDomain("https://example.com/");
        // Still one entry after the new password is saved, so an entry for the same user is
        // replaced rather than added.
        assertEquals(1, saved.size());
        assertEquals("n3w", store.getEntry(saved.get(0).getId()).getPassword());

        // a later page of the same host: the strip offers the account and types it in
        open("https://example.com/account");
        report("https://example.com/account", null, null);
        assertEquals(View.VISIBLE, host.passPanel.getVisibility());
        assertEquals(1, host.passPanel.passes.size());
        RecyclerView strip = (RecyclerView) host.passPanel.getChildAt(0);
        // The panel is measured and laid out at 1080 by 120 pixels so the RecyclerView creates
        // child views that can be read and clicked.
        host.passPanel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        host.passPanel.layout(0, 0, 1080, 120);
        assertEquals("alice", ((TextView) strip.getChildAt(0)).getText().toString());
        strip.getChildAt(0).performClick();
        String fill = shadowOf(view).getLastEvaluatedJavascript();
        // Picking the account must evaluate a script holding the username and the latest password
        // as a quoted pair.
        assertTrue(fill, fill.contains("\"alice\",\"n3w\""));

        // another host gets no strip
        open("https://other.org/login");
        // Opening a page hides the strip before any form is reported on it.
        assertEquals("strip hidden on a new page", View.GONE, host.passPanel.getVisibility());
        report("https://other.org/login", null, null);
        assertEquals(View.GONE, host.passPanel.getVisibility());
    }

    @Test
    public void excludedDomainOrSavingOffIsNotOfferedSaving() throws Exception {
        dismissOffer();
        open("https://bank.example/login");
        // The host is excluded before the login is reported, so no offer is expected.
        AppComponent2.getPasswordRepository().setExcluded("https://bank.example/", true);
        report("https://bank.example/login", "bob", "pw1");
        assertNull("excluded host", offer());

        // Saving is switched off before the second host is opened. isEmpty below confirms the
        // login was not stored without an offer either.
        setSaving(false);
        open("https://shop.example/login");
        report("https://shop.example/login", "bob", "pw2");
        assertNull("saving off", offer());
        assertTrue(AppComponent2.getPasswordRepository().isEmpty());

        setSaving(true);
        // The same login is reported again without reopening the page. The offer now depends only
        // on the restored switch.
        report("https://shop.example/login", "bob", "pw2");
        assertNotNull("saving on again", offer());
    }

    @Test
    public void messageWithoutTheSecretIsIgnored() throws Exception {
        dismissOffer();
        open("https://example.com/login");
        // The message carries a wrong secret but is otherwise a valid login report. It must
        // produce no offer.
        bridge.postMessage("guess", new JSONObject().put("action", 107).put("url", "https://example.com/login")
                .put("username", "eve").put("password", "x").toString());
        idle();
        assertNull(offer());
    }

    @Test
    public void switchingTabsDropsTheOtherHostsStrip() throws Exception {
        dismissOffer();
        PasswordEntry entry = new PasswordEntry();
        open("https://other.org/start");
        // The index of the first tab is kept so the test can switch back to it later.
        int plain = host.presenter.tabManager.getCurrentIndex();
        entry.setId("tab-switch");
        entry.setName("example.com");
        entry.setUrl("https://example.com/login");
        entry.setUsername("carol");
        entry.setPassword("pw");
        // The account is stored directly, without going through an offer.
        AppComponent2.getPasswordRepository().upsertEntry(entry);

        host.presenter.openTab("https://example.com/login", true);
        idle();
        // open() now binds to the newly opened tab, so the report and the strip refer to the
        // example.com page.
        open("https://example.com/login");
        report("https://example.com/login", null, null);
        assertEquals(View.VISIBLE, host.passPanel.getVisibility());

        // the tab switcher picks the other host's tab: carol's account is not offered there
        host.selectTab(plain);
        idle();
        assertEquals("https://other.org/start", host.presenter.currentWebView().getUrl());
        assertEquals(View.GONE, host.passPanel.getVisibility());
    }

    @Test
    public void privateModeIsNotOfferedSavingLikeHistory() throws Exception {
        dismissOffer();
        open("https://private.example/login");
        // After this menu result, the test expects the bold-text reading flag to be set.
        host.onMenuResult(18, 1); // the menu's private-mode switch
        assertTrue(AppComponent2.getReaderSettings().getReadingFlags().isBoldText());
        report("https://private.example/login", "dave", "pw3");
        assertNull("private mode", offer());
        assertTrue(AppComponent2.getPasswordRepository().isEmpty());

        // A second identical menu result switches the mode off again. The same report must then be
        // offered.
        host.onMenuResult(18, 1);
        report("https://private.example/login", "dave", "pw3");
        assertNotNull("private mode off", offer());
    }
}
