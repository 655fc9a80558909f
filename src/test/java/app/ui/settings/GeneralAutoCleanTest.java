/*
 * Ticks the cookies choice in the auto-clean dialog of the general screen and confirms it. It then
 * exits through the browser menu and checks that a cookie set beforehand is gone and the activity
 * is finishing.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** Auto-clean choices made on the general settings screen are cleared when the browser exits. */
@RunWith(RobolectricTestRunner.class)
public class GeneralAutoCleanTest {

    @Test
    public void chosenCookiesAreClearedOnExit() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);

        SettingsNav.tapRow(general.recyclerView, 18);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.id0082);
        // The second choice is the cookies bit (0x2).
        choices.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.id00c5).performClick();
        SettingsNav.idle();
        // Only the second choice is ticked, so the stored value is 2.
        assertEquals(2, AppComponent2.getReaderSettings().getDensity());

        // The cookie is set after the choice is saved, and menu item 21 triggers the exit that
        // must clear it.
        CookieManager.getInstance().setCookie("https://example.com", "a=b");
        SettingsNav.menu(shell, 21);
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertTrue(shell.isFinishing());
    }
}
