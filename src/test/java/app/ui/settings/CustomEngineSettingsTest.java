/*
 * Reaches the engine list by calling the fragments' own handlers, each found by tag: the browser's
 * menu result, openItem on the root, onItemClick on general settings, then openSettingPage. It
 * adds an engine in the editor, waits for the list to grow, and selects the new engine by clicking
 * its row. The browser presenter must then use that engine's URL for searches, and SearchEngines
 * must list it after the built-in ones.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.browser.ActionHost;
import app.storage.sync.SearchEngine;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.ListItem;
import app.util2.SearchEngines;
import inject.AppComponent2;
import mark.via.Shell;

/**
 * A search engine added on the engine settings screen (settings -> search -> engines -> add) is
 * listed, chosen there, and then builds the browser's searches.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomEngineSettingsTest {

    @Test
    public void engineAddedInSettingsIsUsedForSearches() throws Exception {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FragmentManager fm = shell.getSupportFragmentManager();
        idle();
        ActionHost host = (ActionHost) fm.findFragmentByTag(Shell.TAG_BROWSER);

        host.onMenuResult(10, 1);
        idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(1, ""));
        idle();
        ((SettingsFragment5) fm.findFragmentByTag("SettingsFragment5")).onItemClick(null, 0, new FlagItem(31, ""));
        idle();
        ((LanguageSettingsFragment) fm.findFragmentByTag("LanguageSettingsFragment")).openSettingPage(new ListItem(1, ""));
        idle();
        EngineListFragment list = (EngineListFragment) fm.findFragmentByTag("EngineListFragment");
        // The count before adding is also the new engine's position, since it is appended after
        // the built-in engines.
        int builtIn = list.engineAdapter.getItemCount();
        list.showEngineDialog(0);
        idle();

        EngineEditFragment editor = null;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof EngineEditFragment) editor = (EngineEditFragment) f;
        }
        editor.nameInput.setText("Local finder");
        // The %s marks where the query goes: "blue whale" becomes "blue%20whale" in the URL.
        editor.valueInput.setText("https://find.test/search?q=%s");
        editor.save(false);
        // Polls up to 200 × 20 ms, about 4 s, until the saved engine shows up in the list.
        for (int i = 0; i < 200 && list.engineAdapter.getItemCount() == builtIn; i++) {
            Thread.sleep(20);
            idle();
        }

        assertEquals(builtIn + 1, list.engineAdapter.getItemCount());
        SearchEngine added = list.engineAdapter.getItem(builtIn);
        assertEquals("Local finder", added.getName());
        // A positive id shows the engine was stored and given an id.
        assertTrue(added.getId() > 0);

        RecyclerView rows = list.recyclerView;
        // A 6000 px tall layout creates a child view for every row, so child index builtIn is the
        // new engine's row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 6000);
        rows.getChildAt(builtIn).performClick();
        idle();

        assertEquals("https://find.test/search?q=%s", host.presenter.getSearchUrl());
        assertEquals("https://find.test/search?q=blue%20whale", host.presenter.resolveInput("blue whale"));
        // The input screen's chooser lists it after the built-in engines.
        assertEquals("Local finder", SearchEngines.getAllEngines(shell).get(builtIn).getName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
