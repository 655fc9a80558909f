/*
 * Chooses Russian in the app language dialog on the general settings screen. It checks that the
 * choice is stored as the settings' sort key, then builds a new Shell and checks that its
 * configuration locale is Russian. The dialog position for "ru" is found by rebuilding the list's
 * order: LanguageNames' codes plus an empty code, sorted.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import app.util2.LanguageNames;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The app language chosen on the general settings screen is the browser's language after the restart. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {

    /** The graph outlives a test: later tests start in the system language again. */
    @After
    public void systemLanguage() {
        AppComponent2.getReaderSettings().setSortKey("");
    }

    @Test
    public void chosenLanguageAppliesOnRestart() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 9);

        Map<String, String> names = LanguageNames.getLanguageNames();
        // Adds the empty code used for the system-language entry; sorting puts "" first, at
        // position 0, so every other code sits at its alphabetical rank after it.
        names.put("", "");
        String[] codes = names.keySet().toArray(new String[0]);
        Arrays.sort(codes);
        int ru = Arrays.asList(codes).indexOf("ru");
        Dialog languages = ShadowDialog.getLatestDialog();
        ((ListView) languages.findViewById(R.id.id0082)).performItemClick(null, ru, ru);
        SettingsNav.idle();
        assertEquals("ru", AppComponent2.getReaderSettings().getSortKey());

        // The new activity reads the stored choice while it is created, so its resources carry the
        // chosen locale.
        Shell restarted = Robolectric.buildActivity(Shell.class).setup().get();
        assertEquals("ru", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
