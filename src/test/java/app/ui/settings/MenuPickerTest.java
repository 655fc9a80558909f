/*
 * Checks the menu picker on general row 37 against the link menu the browser shows for a
 * long-pressed link. linkMenu posts the URL to the host's linkHandler and returns the dialog's
 * list. openPicker and leave go into and out of the picker through three screens, and
 * togglePickerRow taps one row in between. The first test unchecks and rechecks row 0. The second
 * unchecks two rows, checks that they persist, then resets them from the top bar.
 */
package app.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.browser.ActionHost;
import app.browser.menu.MenuPickerFragment;
import app.progress.TopBar;
import app.ui.util.ViewUtils;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** An entry unchecked in the menu picker leaves the link menu; checked again, the link menu shows it. */
@RunWith(RobolectricTestRunner.class)
public class MenuPickerTest {

    /** The web view's answer to a long press on a link, as requestFocusNodeHref sends it. */
    private static ListView linkMenu(Shell shell, String url) {
        // The URL goes under the key "url" in the message's data bundle. After idling, the latest
        // dialog's list holds the entries.
        ActionHost host = SettingsNav.browser(shell);
        Message message = host.linkHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("url", url);
        message.setData(data);
        message.sendToTarget();
        SettingsNav.idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.id0082);
    }

    private static MenuPickerFragment openPicker(Shell shell) {
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 37);
        return SettingsNav.find(shell, MenuPickerFragment.class);
    }

    /**
     * Three pops leave the picker, the general screen and the settings root, matching the three
     * screens openPicker opens.
     */
    private static void leave(Shell shell) {
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
    }

    private static void togglePickerRow(Shell shell, int id) {
        SettingsNav.tapRow(openPicker(shell).recyclerView, id);
        leave(shell);
    }

    @Test
    public void pickerSetsLinkMenuEntries() {
        Shell shell = SettingsNav.start();
        // With every entry checked the link menu has 4 entries. Unchecking row 0 leaves 3, and
        // clicking position 0 must then load the link in the current WebView.
        assertEquals(4, linkMenu(shell, "https://example.org/a").getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        // Unchecks "open in background": the first entry left opens the link in front.
        togglePickerRow(shell, 0);
        ListView menu = linkMenu(shell, "https://example.org/b");
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        SettingsNav.idle();
        assertEquals("https://example.org/b",
                shadowOf(SettingsNav.browser(shell).presenter.currentWebView()).getLastLoadedUrl());

        // A second tap on row 0 checks it again, and the count returns to 4.
        togglePickerRow(shell, 0);
        assertEquals(4, linkMenu(shell, "https://example.org/c").getAdapter().getCount());
    }

    @Test
    public void uncheckedEntriesStayUncheckedUntilReset() {
        Shell shell = SettingsNav.start();
        MenuPickerFragment picker = openPicker(shell);
        // The unchecked rows are stored in tap order, so tapping 31 and then 3 gives {31, 3}.
        SettingsNav.tapRow(picker.recyclerView, 31);
        SettingsNav.tapRow(picker.recyclerView, 3);
        assertArrayEquals(new int[]{31, 3}, AppComponent2.getReaderSettings().getColorPalette());
        leave(shell);

        picker = openPicker(shell);
        // After reopening, items 11 and 12 stay unchecked and item 0 stays checked. The two
        // unchecked rows take the link menu from 4 entries to 2.
        assertFalse(picker.items.get(11).getChecked());
        assertFalse(picker.items.get(12).getChecked());
        assertTrue(picker.items.get(0).getChecked());
        assertEquals(2, linkMenuAfter(shell, picker).getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        // The top bar's reset item, confirmed, checks every entry again.
        picker = openPicker(shell);
        // The reset is the last of the top bar's items. Its click opens a confirmation dialog, and
        // once that is confirmed the stored list is empty and the link menu has 4 entries again.
        TopBar bar = ViewUtils.findViewOfType(picker.requireView(), TopBar.class);
        bar.findViewById(bar.items.get(bar.items.size() - 1).id).performClick();
        SettingsNav.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        SettingsNav.idle();
        assertTrue(picker.items.get(11).getChecked());
        assertEquals(0, AppComponent2.getReaderSettings().getColorPalette().length);
        assertEquals(4, linkMenuAfter(shell, picker).getAdapter().getCount());
    }

    /**
     * Leaves the picker first, because the link menu is shown from the browser.
     */
    private static ListView linkMenuAfter(Shell shell, MenuPickerFragment picker) {
        leave(shell);
        return linkMenu(shell, "https://example.org/d");
    }
}
