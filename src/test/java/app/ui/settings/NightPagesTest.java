/*
 * Switches on row 2 of the night mode settings and checks that isFullscreen() on the shared reader
 * settings is then true. It then pops back to the browser, sends menu id 1, checks that
 * isAnimating() is true and loads a page. The current WebView's background must then be black.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import inject.AppComponent2;
import mark.via.Shell;

/** Dark page backgrounds switched on in the night mode settings paint web pages black while night mode is on. */
@RunWith(RobolectricTestRunner.class)
public class NightPagesTest {

    @Test
    public void darkPagesOptionPaintsPagesBlackInNightMode() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 6);
        LocationSettingsFragment night = SettingsNav.find(shell, LocationSettingsFragment.class);
        SettingsNav.tapRow(night.recyclerView, 2);
        // The row's effect is read straight from the settings object the graph hands out, before
        // any page is loaded.
        assertTrue(AppComponent2.getReaderSettings().isFullscreen());

        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        // Menu id 1 is sent only after settings are closed; the next assertion expects
        // isAnimating() to be true from then on.
        SettingsNav.menu(shell, 1);
        assertTrue(AppComponent2.getReaderSettings().isAnimating());
        SettingsNav.browser(shell).presenter.loadUrl("https://example.com/");
        // Idling lets the load posted by loadUrl reach the WebView before its background is read.
        SettingsNav.idle();
        WebView view = SettingsNav.browser(shell).presenter.currentWebView();
        assertEquals(Color.BLACK, shadowOf(view).getBackgroundColor());
    }
}
