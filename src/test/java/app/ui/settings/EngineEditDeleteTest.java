/*
 * Drives the settings screens of a Robolectric-started Shell to add a custom search engine, edit
 * its address and delete it. Each step is checked against the list adapter, the stored settings,
 * the sync store and the browser's engine strip. The single test runs the flow in order, and the
 * static helpers do the navigation. openList taps down to the engine list, menu long-presses a row
 * and picks a dialog entry, and editor finds the live edit screen. back pops every screen, and
 * pageShown fires the page load callbacks before the strip is checked.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.browser.ActionHost;
import app.flags.ReaderSettings;
import app.flags.ViewFlags;
import app.storage.sync.SearchEngine;
import app.util2.SearchEngines;
import inject.AppComponent2;
import mark.via.Shell;
import mark.via.Waits;
import mark.viz.gp.R;

/**
 * A stored engine edited from its row's menu on the engine list searches with its new address,
 * also on the engine strip; deleted, it leaves the list and the strip, and when it was the chosen
 * engine the searches fall back to the default engine.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineEditDeleteTest {

    @Test
    public void editedEngineSearchesWithNewUrlAndDeletedOneIsGone() throws Exception {
        // The strip flag is switched on and stored before SettingsNav.start, because the test
        // later expects the strip to be VISIBLE.
        ReaderSettings settings = AppComponent2.getReaderSettings();
        ViewFlags flags = settings.getLayoutFlags();
        flags.setClipEnabled(true);
        settings.setLayoutFlags(flags);
        Shell shell = SettingsNav.start();
        ActionHost host = SettingsNav.browser(shell);
        EngineListFragment list = openList(shell);
        // builtIn counts the rows before anything is added, so the new engine is expected at that
        // index: with 5 built-in rows it lands at position 5 and the count becomes 6.
        int builtIn = list.engineAdapter.getItemCount();

        // Entry 0 opens the editor for an engine that is not yet in the list. save(false) stores
        // it, and the wait polls until the adapter has grown by one.
        list.showEngineDialog(0);
        SettingsNav.idle();
        EngineEditFragment editor = editor(shell);
        editor.nameInput.setText("Old finder");
        editor.valueInput.setText("https://old.test/s?q=%s");
        editor.save(false);
        Waits.waitFor(() -> list.engineAdapter.getItemCount() == builtIn + 1);
        // Tapping the new row makes it the chosen engine, and the test reads the chosen id back
        // through getOpacity.
        SettingsNav.tapAt(list.recyclerView, builtIn);
        int id = list.engineAdapter.getItem(builtIn).getId();
        assertEquals(id, settings.getOpacity());

        // Edit: the row's menu, first entry; the editor shows the stored values.
        menu(list, builtIn, 0);
        // The edit screen comes from menu entry 0, and the assertion shows it is filled with the
        // address saved above.
        EngineEditFragment edit = editor(shell);
        assertEquals("https://old.test/s?q=%s", edit.valueInput.getText().toString());
        edit.valueInput.setText("https://new.test/find?q=%s");
        edit.save(false);
        // The edit must replace the row rather than add one, so the count stays builtIn + 1. The
        // presenter fills the new template, so %s becomes "blue".
        Waits.waitFor(() -> "https://new.test/find?q=%s".equals(list.engineAdapter.getItem(builtIn).getValue()));
        assertEquals(builtIn + 1, list.engineAdapter.getItemCount());
        assertEquals("https://new.test/find?q=blue", host.presenter.resolveInput("blue"));

        // The settings screens are popped first so the load runs in the browser. The strip's
        // selected item must then be the edited engine.
        back(shell);
        host.presenter.loadUrl(host.presenter.resolveInput("blue"));
        Waits.waitFor(() -> "https://new.test/find?q=blue".equals(host.currentItem().getUrl()));
        pageShown(host);
        assertEquals(View.VISIBLE, host.engineStrip.getVisibility());
        assertEquals(id, host.engineStrip.items.get(host.engineStrip.selectedIndex).getId());

        // Delete: second entry; the chosen engine falls back to the default one.
        EngineListFragment again = openList(shell);
        // The list is opened again because back removed the earlier fragment. Entry 1 of the row's
        // menu deletes the engine, and the count drops back to builtIn.
        menu(again, builtIn, 1);
        Waits.waitFor(() -> again.engineAdapter.getItemCount() == builtIn);
        // No remaining row may carry the deleted id.
        for (int i = 0; i < again.engineAdapter.getItemCount(); i++) {
            assertFalse(again.engineAdapter.getItem(i).getId() == id);
        }
        // Deleting the chosen engine resets the stored choice to the default id and the
        // presenter's template to the default engine's. The sync store then returns null for the
        // old id.
        assertEquals(SearchEngines.getDefaultEngineId(), settings.getOpacity());
        assertEquals(SearchEngines.createEngine(SearchEngines.getDefaultEngineId(), null).getSearchUrl(),
                host.presenter.getSearchUrl());
        assertEquals(null, AppComponent2.getHistoryStore().getSyncStore().getById(id));

        // A new query goes through the default engine. The strip must still show, select the
        // default engine and list nothing with the deleted id.
        back(shell);
        String next = host.presenter.resolveInput("green");
        host.presenter.loadUrl(next);
        Waits.waitFor(() -> next.equals(host.currentItem().getUrl()));
        pageShown(host);
        assertEquals(View.VISIBLE, host.engineStrip.getVisibility());
        assertEquals(SearchEngines.getDefaultEngineId(), host.engineStrip.items.get(host.engineStrip.selectedIndex).getId());
        for (SearchEngine engine : host.engineStrip.items) assertFalse(engine.getId() == id);
    }

    /** Settings -> search -> engines, from the browser menu. */
    static EngineListFragment openList(Shell shell) {
        // The path depends on fixed row positions: root row 1, row 31 of SettingsFragment5, then
        // row 1 of LanguageSettingsFragment. Reordering those screens breaks it.
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsNav.tapRow(SettingsNav.find(shell, SettingsFragment5.class).recyclerView, 31);
        SettingsNav.tapRow(SettingsNav.find(shell, LanguageSettingsFragment.class).recyclerView, 1);
        return SettingsNav.find(shell, EngineListFragment.class);
    }

    /** Back to the browser, screen by screen. */
    static void back(Shell shell) {
        // Presses back and idles, then reads the back stack count again. With an empty stack the
        // loop does nothing.
        while (shell.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            shell.getOnBackPressedDispatcher().onBackPressed();
            SettingsNav.idle();
        }
    }

    /**
     * Returns the first EngineEditFragment that is added and not being removed, which skips one
     * still leaving after an earlier save. With none, the test fails with an AssertionError.
     */
    static EngineEditFragment editor(Shell shell) {
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f instanceof EngineEditFragment && f.isAdded() && !f.isRemoving()) return (EngineEditFragment) f;
        }
        throw new AssertionError("no editor");
    }

    /** Long-presses a row and picks an entry of its menu. */
    static void menu(EngineListFragment list, int position, int entry) {
        // The list is laid out first so findViewHolderForAdapterPosition has a holder for the row.
        // The entry is then clicked by position on the dialog's ListView.
        SettingsNav.layout(list.recyclerView);
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        SettingsNav.idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id0082)).performItemClick(null, entry, entry);
        SettingsNav.idle();
    }

    /** The page's own load events, as the WebView reports them. */
    static void pageShown(ActionHost host) {
        // Calls the WebView's client directly with the current tab's URL, started and then
        // finished.
        WebView view = host.currentItem().getCurrentWebView();
        String url = host.currentItem().getUrl();
        view.getWebViewClient().onPageStarted(view, url, null);
        view.getWebViewClient().onPageFinished(view, url);
        SettingsNav.idle();
    }
}
