/*
 * Chooses the typed-address mode in the homepage dialog on general row 10, types an address in the
 * next dialog and confirms it. It then leaves settings and opens a new tab with menu item 20,
 * expecting that address as the WebView's last loaded URL.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mark.via.Shell;
import mark.viz.gp.R;

/** A homepage address typed on the general settings screen is what a new tab opens. */
@RunWith(RobolectricTestRunner.class)
public class HomepageSettingTest {

    /**
     * A depth-first search that returns the first EditText in view order, including the view
     * itself. Returns null when the tree has none.
     */
    static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void customHomepageOpensInNewTab() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);

        SettingsNav.tapRow(general.recyclerView, 10);
        Dialog modes = ShadowDialog.getLatestDialog();
        ListView choices = modes.findViewById(R.id.id0082);
        // The last mode is a typed address.
        choices.performItemClick(null, 3, 3);
        SettingsNav.idle();
        Dialog address = ShadowDialog.getLatestDialog();
        // The address dialog is the latest one shown after the mode click, and its first EditText
        // takes the address.
        findEdit(address.getWindow().getDecorView()).setText("https://example.org/start");
        address.findViewById(R.id.id00c5).performClick();
        SettingsNav.idle();

        // Two pops leave the general screen and the settings root before the menu is used.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        SettingsNav.menu(shell, 20);
        assertEquals("https://example.org/start",
                shadowOf(SettingsNav.browser(shell).presenter.currentWebView()).getLastLoadedUrl());
    }
}
