/*
 * Robolectric tests of the page dialog opened from the login screen's terms link. Each test walks
 * settings through SettingsNav to the account tab, starts login and clicks the first clickable
 * span in the agreement text. That opens a WebDialogFragment in the login fragment's child
 * manager. The tests then check the loaded address, which urls the dialog's client overrides,
 * closing by button or empty address, and back handling against the web view's history.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import inject.AppComponent2;
import mark.via.Shell;

/** The login dialog's terms link opens the terms page in a web page dialog. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {

    /**
     * Looks only at the parent's direct child fragments and returns the first of the given type,
     * or null.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Path: settings root, the row with id 1, then the row with id 26 in the general list. From
     * there it finds the tab host among the top-level fragments and its AccountFragment child,
     * then starts login. The LoginFragment appears as a child of the account fragment.
     */
    private static LoginFragment openLogin(Shell shell) {
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 26);
        TabHostFragment tabs = null;
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            // The loop keeps the last match; if none is found, tabs stays null and child() fails
            // on it.
            if (f instanceof TabHostFragment) tabs = (TabHostFragment) f;
        }
        AccountFragment account = child(tabs, AccountFragment.class);
        account.onLoginClick();
        SettingsNav.idle();
        LoginFragment login = child(account, LoginFragment.class);
        assertNotNull(login);
        return login;
    }

    private static WebDialogFragment openTerms(LoginFragment login) {
        // The agreement text is spanned; the first ClickableSpan's onClick is called directly with
        // the text view, rather than through a touch.
        Spanned text = (Spanned) login.agreementText.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(login.agreementText);
        SettingsNav.idle();
        // The page dialog is added to the login fragment's own child manager, so it is looked up
        // there.
        return child(login, WebDialogFragment.class);
    }

    @Test
    public void termsLinkOpensPageDialog() {
        WebDialogFragment page = openTerms(openLogin(SettingsNav.start()));
        assertNotNull(page);
        // The dialog must load the terms address that the settings' server urls give.
        assertEquals(AppComponent2.getReaderSettings().getServerUrls().getTermsUrl(),
                shadowOf(page.webView).getLastLoadedUrl());
    }

    /**
     * Only web and file addresses load inside the dialog; its bottom button closes it, and one
     * opened without an address closes by itself.
     */
    @Test
    public void pageDialogKeepsToWebAddressesAndCloses() {
        LoginFragment login = openLogin(SettingsNav.start());
        WebDialogFragment page = openTerms(login);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // true means the client took the url, so the intent: address does not load in the dialog;
        // false for https lets the web view load it.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://example.org/next"));

        // The fragment's root is a ViewGroup whose last child is the bottom button text view.
        ViewGroup frame = (ViewGroup) page.requireView();
        ((TextView) frame.getChildAt(frame.getChildCount() - 1)).performClick();
        SettingsNav.idle();
        assertNull(child(login, WebDialogFragment.class));

        // a page with no address closes at once
        login.showDocument("", "Terms");
        // Idling lets the dialog open and then close itself, so no page dialog is left under
        // login.
        SettingsNav.idle();
        assertNull(child(login, WebDialogFragment.class));
    }

    /** Back in the page dialog first goes back a page, and closes the dialog on the first page. */
    @Test
    public void backInPageDialogWalksThePageHistoryFirst() {
        LoginFragment login = openLogin(SettingsNav.start());
        WebDialogFragment page = openTerms(login);
        // the pages the web view reports as visited: the terms page, then a link from it
        shadowOf(page.webView).pushEntryToHistory(shadowOf(page.webView).getLastLoadedUrl());
        // Two history entries, with the link as the current one, let the view go back once.
        shadowOf(page.webView).pushEntryToHistory("https://example.org/next");
        Dialog dialog = page.requireDialog();
        // The first back goes back a page: the dialog stays up and goBack is called once.
        pressBack(dialog);
        SettingsNav.idle();
        assertTrue(dialog.isShowing());
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());

        // After one goBack the history sits at its first entry, so this back closes the dialog.
        pressBack(dialog);
        SettingsNav.idle();
        assertNull(child(login, WebDialogFragment.class));
    }

    /**
     * Sends a down and then an up event, so the dialog sees a whole back press and not just half
     * of one.
     */
    private static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
