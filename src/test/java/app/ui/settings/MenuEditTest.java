/*
 * Opens the browser menu and checks that entry 6 is present. It hides that entry with a tap on row
 * 6 of the menu editor, reached from general row 28. Back in the browser, it reopens the menu:
 * entry 6 must be gone while entry 7 remains. shows looks up an item id in the dialog's items.
 */
package app.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.items.MenuInfo;
import app.browser.menu.BrowserMenuDialog;
import app.browser.menu.MenuEditFragment;
import mark.via.Shell;

/** An entry hidden in the menu editor is gone from the browser menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuEditTest {

    /**
     * Null slots in items are skipped, and the result is true at the first item with the id.
     */
    static boolean shows(BrowserMenuDialog menu, int id) {
        for (MenuInfo item : menu.items) {
            if (item != null && item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hiddenEntryLeavesBrowserMenu() {
        Shell shell = SettingsNav.start();
        SettingsNav.browser(shell).showMenu();
        SettingsNav.idle();
        BrowserMenuDialog before = (BrowserMenuDialog) SettingsNav.browser(shell).getChildFragmentManager().findFragmentByTag("menu");
        assertTrue(shows(before, 6));
        // The first dialog is dismissed before the menu is shown again, so the second lookup by
        // the tag "menu" reads the dialog opened after the change.
        before.dismissAllowingStateLoss();
        SettingsNav.idle();

        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 28);
        MenuEditFragment editor = SettingsNav.find(shell, MenuEditFragment.class);
        SettingsNav.tapRow(editor.recyclerView, 6);

        // Three pops leave the editor, the general screen and the settings root.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        SettingsNav.browser(shell).showMenu();
        SettingsNav.idle();
        BrowserMenuDialog after = (BrowserMenuDialog) SettingsNav.browser(shell).getChildFragmentManager().findFragmentByTag("menu");
        assertFalse(shows(after, 6));
        // Entry 7 still showing confirms the tap hid one entry, not the whole menu.
        assertTrue(shows(after, 7));
    }
}
