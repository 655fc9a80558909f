/*
 * Walks the settings screens and the browser menu to the ad-block screens. It checks that the
 * switch row and menu id 28 flip the primary reading flag, and that the rows and menu ids open the
 * custom filters editor and the subscriptions screen.
 */
package app.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.settings.SettingsFragment2;
import app.ui.settings.SettingsFragment5;
import app.ui.settings.SettingsNav;
import inject.AppComponent2;
import mark.via.Shell;

/** The ad-block screens open from the general settings row and from browser menu ids 23 and 28. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockScreensTest {

    /**
     * Reads the primary reading flag, which is the value the switch row and menu 28 are expected
     * to flip.
     */
    private static boolean adBlockOn() {
        return AppComponent2.getReaderSettings().getReadingFlags().isPrimary();
    }

    @Test
    public void settingsRowsLeadToTheSwitchTheEditorAndTheSubscriptions() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        // Row positions are fixed: root row 1 opens general settings, and its row 4 opens the
        // ad-block screen.
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 4);
        SettingsFragment adBlock = SettingsNav.find(shell, SettingsFragment.class);
        assertNotNull(adBlock);

        boolean before = adBlockOn();
        SettingsNav.tapRow(adBlock.recyclerView, 1);
        assertEquals(!before, adBlockOn());

        SettingsNav.tapRow(adBlock.recyclerView, 3);
        assertNotNull(SettingsNav.find(shell, CustomFiltersFragment.class));
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        // The screen is looked up again after the pop, so the next tap goes to the fragment now
        // shown.
        adBlock = SettingsNav.find(shell, SettingsFragment.class);
        SettingsNav.tapRow(adBlock.recyclerView, 4);
        assertNotNull(SettingsNav.find(shell, SubscriptionsFragment.class));
    }

    @Test
    public void browserMenuSwitchesAdBlockAndOpensItsScreens() {
        Shell shell = SettingsNav.start();
        boolean before = adBlockOn();
        SettingsNav.menu(shell, 28);
        assertEquals(!before, adBlockOn());

        // onMenuResult(28, 2) opens the ad-block screen without flipping the flag again, so the
        // state stays as the earlier menu 28 left it.
        SettingsNav.browser(shell).onMenuResult(28, 2);
        SettingsNav.idle();
        assertNotNull(SettingsNav.find(shell, SettingsFragment.class));
        assertEquals(!before, adBlockOn());
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();

        SettingsNav.menu(shell, 23);
        assertNotNull(SettingsNav.find(shell, CustomFiltersFragment.class));
    }
}
