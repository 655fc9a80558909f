/*
 * Walks from the root settings list to the about screen, into the log viewer and back, then into
 * the licence list, where tapping an entry must start an ACTION_VIEW intent for that project's
 * page.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mark.via.Shell;

/** The about screen opens from the root; its version row opens the log viewer, its licences row the licence list, whose entries open their project pages. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    @Test
    public void aboutLeadsToLogsAndLicences() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        // Root row 5 opens the about screen that the next line looks up.
        SettingsNav.tapRow(root.recyclerView, 5);
        AboutFragment about = SettingsNav.find(shell, AboutFragment.class);

        SettingsNav.tapAt(about.recyclerView, 0);
        assertNotNull(SettingsNav.find(shell, LogViewerFragment.class));
        // Returns from the log viewer to the about screen so its list can be used again; idling
        // lets the back-stack change settle.
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();

        SettingsNav.tapRow(about.recyclerView, 1);
        LicensesFragment licences = SettingsNav.find(shell, LicensesFragment.class);
        SettingsNav.tapRow(licences.recyclerView, 5);
        // The started intent is read from the application shadow's record of started activities.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://github.com/square/okhttp", opened.getDataString());
    }
}
