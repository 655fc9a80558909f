/*
 * Reaches the flag options screen through root row 3 and page row 6, acknowledges the warning
 * dialog and ticks the first flag. It then calls the current WebView's client with two SSL errors.
 * Handler records whether proceed was called, so the test can tell which error types the client
 * lets through.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** An SSL error type ticked on the page options' flag screen is let through by the browser's WebView. */
@RunWith(RobolectricTestRunner.class)
public class FlagOptionsSslTest {

    /**
     * A stub handler: proceed only sets the flag and cancel does nothing, so no connection is
     * involved.
     */
    static class Handler extends SslErrorHandler {
        boolean proceeded;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
        }
    }

    @Test
    public void tickedErrorTypeIsProceeded() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 3);
        SettingsFragment3 page = SettingsNav.find(shell, SettingsFragment3.class);
        SettingsNav.tapRow(page.recyclerView, 6);

        // The warning must be acknowledged before the flag screen opens.
        Dialog warning = ShadowDialog.getLatestDialog();
        ((CheckBox) warning.findViewById(R.id.id0031)).setChecked(true);
        warning.findViewById(R.id.id00c5).performClick();
        SettingsNav.idle();
        FlagOptionsFragment flags = SettingsNav.find(shell, FlagOptionsFragment.class);
        SettingsNav.tapAt(flags.recyclerView, 0);
        // Ticking the first row stores 1 in the setting read by getFontHeight.
        assertEquals(1, AppComponent2.getReaderSettings().getFontHeight());

        WebView view = SettingsNav.browser(shell).presenter.currentWebView();
        // The certificate is valid from time zero until far in the future, so the two errors
        // differ only in their type.
        SslCertificate cert = new SslCertificate("example.com", "ca", new Date(0), new Date(Long.MAX_VALUE / 2));
        Handler untrusted = new Handler();
        shadowOf(view).getWebViewClient().onReceivedSslError(view, untrusted,
                new SslError(SslError.SSL_UNTRUSTED, cert, "https://example.com/"));
        // SSL_UNTRUSTED is proceeded, while SSL_EXPIRED, which was not ticked, must not be.
        assertTrue(untrusted.proceeded);

        Handler expired = new Handler();
        shadowOf(view).getWebViewClient().onReceivedSslError(view, expired,
                new SslError(SslError.SSL_EXPIRED, cert, "https://example.com/"));
        assertFalse(expired.proceeded);
    }
}
