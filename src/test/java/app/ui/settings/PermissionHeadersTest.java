/*
 * Toggles row 4 of the permission settings and checks that isWideMargins() on the reading flags
 * flips. It then returns to the browser, sends menu id 20 and loads a page. The extra HTTP headers
 * of that load must carry Sec-GPC: 1 exactly when the flag ended up true.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import inject.AppComponent2;
import mark.via.Shell;

/** The privacy signal switched on in the permission settings is sent with the next page load. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHeadersTest {

    @Test
    public void globalPrivacyControlRowSetsHeader() {
        Shell shell = SettingsNav.start();
        // Read before the tap so the test holds whichever way the flag starts: the tap only has to
        // flip it.
        boolean before = AppComponent2.getReaderSettings().getReadingFlags().isWideMargins();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 2);
        PermissionSettingsFragment permissions = SettingsNav.find(shell, PermissionSettingsFragment.class);
        SettingsNav.tapRow(permissions.recyclerView, 4);
        assertEquals(!before, AppComponent2.getReaderSettings().getReadingFlags().isWideMargins());

        // Two pops, one each for the permission screen and the settings root.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        SettingsNav.menu(shell, 20);
        SettingsNav.browser(shell).presenter.loadUrl("https://example.com/");
        SettingsNav.idle();
        WebView view = SettingsNav.browser(shell).presenter.currentWebView();
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        // The headers map may be null when a load passes no extra headers, so null counts as the
        // header being absent. For example, if before is false, the flag becomes true and "1" is
        // required.
        assertEquals(!before, headers != null && "1".equals(headers.get("Sec-GPC")));
    }
}
