/*
 * Opens the toolbar and layout screen with row 32 of general settings, then taps rows and picks
 * entries in the dialogs that the taps open. After each step it reads the shared ReaderSettings.
 * Order matters: row 3 is first turned on under mode 2, and choosing mode 0 afterwards must turn
 * it off again. A mode dialog must already be showing when choose is called.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.flags.ReaderSettings;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The toolbar and layout screen opens from general settings; its choices are stored, and a mode without the index row clears it. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarLayoutTest {

    /**
     * Clicks an entry in the latest dialog's list by position; the position is passed as both the
     * position and the id.
     */
    private static void choose(int position) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id0082)).performItemClick(null, position, position);
        SettingsNav.idle();
    }

    @Test
    public void choicesAreStored() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 32);
        SettingsFragment4 layout = SettingsNav.find(shell, SettingsFragment4.class);
        ReaderSettings settings = AppComponent2.getReaderSettings();

        SettingsNav.tapRow(layout.recyclerView, 1);
        choose(2);
        // Mode choice 2 is stored as-is as the history length.
        assertEquals(2, settings.getHistoryLength());
        SettingsNav.tapRow(layout.recyclerView, 3);
        // Tapping row 3 on a fresh start is expected to turn isItalic() on.
        assertTrue(settings.getLayoutFlags().isItalic());
        // Mode 0 keeps no index row.
        SettingsNav.tapRow(layout.recyclerView, 1);
        choose(0);
        assertEquals(0, settings.getHistoryLength());
        // Mode 0 also turns isItalic() off, even though row 3 was turned on just before.
        assertFalse(settings.getLayoutFlags().isItalic());

        SettingsNav.tapRow(layout.recyclerView, 4);
        choose(1);
        // Row 4's dialog choice 1 is stored as a maximum height of 1.
        assertEquals(1, settings.getMaximumHeight());
        // Read before the tap, since row 5 flips the value whichever way it starts.
        boolean fullscreen = settings.isFullscreenMode();
        SettingsNav.tapRow(layout.recyclerView, 5);
        assertEquals(!fullscreen, settings.isFullscreenMode());
    }
}
