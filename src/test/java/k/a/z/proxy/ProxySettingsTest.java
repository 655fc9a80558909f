/*
 * Drives the proxy setting through the UI: accept consent, open the settings screen, pick the row
 * with id 11, turn the proxy on, type an address in the URL dialog and confirm, then go back.
 * Leaving the screen must start the ProxyManager and write proxy/config.txt. The address is typed
 * with spaces around it, and both the saved file and the manager's config must hold it trimmed.
 */
package k.a.z.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.ui.itemlist.ListItem;
import app.ui.settings.ProxySettingsFragment;
import app.ui.settings.SettingsFragment2;
import app.ui.util.FragmentUtils;
import app.util2.FileUtils2;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** Settings -> proxy: a proxy set there is saved to proxy/config.txt and applied on leaving. */
@RunWith(RobolectricTestRunner.class)
public class ProxySettingsTest {

    /**
     * Depth-first search for the first view of the given type whose text equals text, or the first
     * of that type when text is null; returns null if nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // A non-null text needs type to be TextView or a subclass, because the match casts to
        // TextView.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void proxySetInSettingsIsSavedAndApplied() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = shell.getSupportFragmentManager();
        // Puts SettingsFragment2 in place of the browser fragment; it is then found by its simple
        // class name as the tag.
        FragmentUtils.replaceWithClass(fm.findFragmentByTag(Shell.TAG_BROWSER), SettingsFragment2.class);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment2 settings = (SettingsFragment2) fm.findFragmentByTag("SettingsFragment2");
        ListItem row = null;
        // If several items share id 11, the last one wins.
        for (Object item : settings.buildItems()) {
            if (item instanceof ListItem && ((ListItem) item).getId() == 11) row = (ListItem) item;
        }
        assertNotNull("proxy row in settings", row);
        settings.openItem(row);
        shadowOf(Looper.getMainLooper()).idle();

        ProxySettingsFragment screen = (ProxySettingsFragment) fm.findFragmentByTag("ProxySettingsFragment");
        screen.setProxyEnabled(true);
        screen.showProxyUrlDialog(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The spaces around the address check that the input is trimmed before it is stored.
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(" socks://127.0.0.1:1080 ");
        // The OK button is found by its text, the platform's ok string.
        find(dialog.getWindow().getDecorView(), TextView.class, shell.getString(android.R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Popping the back stack leaves the proxy screen, and that is when the setting must be
        // applied and saved.
        fm.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        ProxyManager manager = AppComponent2.getProxyManager();
        assertTrue("applied", manager.started);
        File file = new File(FileUtils2.getExternalFilesFilePath(shell, "proxy", "config.txt"));
        // The file can appear after the looper work has run, so the test polls up to 50 times, 50
        // ms apart (2.5 s). It then waits 100 ms more so the write can finish.
        for (int i = 0; i < 50 && !file.isFile(); i++) Thread.sleep(50);
        Thread.sleep(100);
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // proxyUrl must be followed directly by a newline, so no trailing space was kept.
        assertTrue(saved, saved.contains("enabled=1") && saved.contains("proxyUrl=socks://127.0.0.1:1080\n"));
        assertEquals("socks://127.0.0.1:1080", manager.getConfig().getProxyUrl());
    }
}
