/*
 * Under Robolectric, clicking the bottom bar's fifth button in the real Shell activity must show
 * the browser menu dialog as the child fragment "menu". Clicking that menu's row for item id 10
 * must then leave a visible SettingsFragment2 in the activity.
 */
package app.browser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.browser.menu.BrowserMenuDialog;
import app.tabs5.TabCountBar;
import app.ui.settings.SettingsFragment2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The bottom bar opens the browser menu; its settings item (id 10) opens the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {

    @Test
    public void menuSettingsItemOpensSettings() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        // Each click is followed by idling the main looper, so the fragment work it posts has run
        // before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        host.bottomBar.findViewById(TabCountBar.ID_FIFTH_BUTTON).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserMenuDialog menu = (BrowserMenuDialog) host.getChildFragmentManager().findFragmentByTag("menu");
        assertNotNull("menu shown", menu);

        // The row is found by item id, not by a fixed position; a negative value fails the
        // assertion before a null holder could be clicked.
        int position = menu.indexOfItemById(10);
        assertTrue("settings item in the menu", position >= 0);
        RecyclerView.ViewHolder item = menu.recyclerView.findViewHolderForAdapterPosition(position);
        item.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The settings screen is tagged with its class's simple name; isVisible also requires it
        // to be added and not hidden.
        Fragment settings = shell.getSupportFragmentManager().findFragmentByTag(SettingsFragment2.class.getSimpleName());
        assertTrue("settings screen shown", settings instanceof SettingsFragment2 && settings.isVisible());
    }
}
