/*
 * Robolectric tests that drive the address bar's input screen through the real browser activity.
 * Each test starts a Shell activity, finds the browser fragment by tag, and opens tabs through its
 * presenter. It then opens the bar and acts on the bar's views and buttons. The main looper stays
 * paused until idle() runs it, so every step that posts work is followed by idle() before anything
 * is asserted. Suggestion rows come from background work, so the tests also sleep and idle in
 * loops until rows appear. Values the tests set in the shared ReaderSettings, such as the
 * suggestion source mask in setMaxLines and the engine id in setOpacity, are set before the bar
 * opens.
 */
package app.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.browser.ActionHost;
import app.flags.ReaderSettings;
import app.search.engines.BingSearch;
import app.storage.sync.SearchEngine;
import app.util2.SearchEngines;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The address bar's input screen: open-tab suggestions, the URL editor, the engine chooser. */
@RunWith(RobolectricTestRunner.class)
public class SearchBarInputTest {
    /**
     * Set again by startBrowser before each test, so no test sees another test's activity or
     * fragments.
     */
    private ReaderSettings settings;
    private Shell shell;
    private FragmentManager fm;
    private ActionHost host;

    @Before
    public void startBrowser() {
        settings = AppComponent2.getReaderSettings();
        // Set before the activity is built, because setup() runs the activity's creation and the
        // test then expects the browser fragment under TAG_BROWSER.
        settings.setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        fm = shell.getSupportFragmentManager();
        // Runs the fragment transactions posted during setup, so that findFragmentByTag below can
        // find the browser fragment.
        idle();
        host = (ActionHost) fm.findFragmentByTag(Shell.TAG_BROWSER);
    }

    @Test
    public void openTabSuggestionSwitchesToThatTab() throws Exception {
        // Mask 4 turns on only the open-tab source (favorites 1, bookmarks 2, open tabs 4, history
        // 8, engine 16), which is why exactly one row of type 4 is expected.
        settings.setMaxLines(4);
        host.presenter.openTab("https://alpha.example.com/one", true);
        host.presenter.openTab("https://beta.example.com/two", true);
        idle();
        // Recorded so the test can show that picking the suggestion switches to the existing tab
        // instead of opening a new one.
        int tabs = host.presenter.tabManager.getTabCount();
        SearchBarFragment bar = openBar();

        bar.urlInput.setText("alpha");
        // The bar may first list matches for the address it opened with.
        for (int i = 0; i < 250 && (bar.suggestions.isEmpty() || !bar.suggestions.get(0).getUrl().contains("alpha")); i++) {
            Thread.sleep(20);
            idle();
        }
        // Only the first opened tab's address contains "alpha", so the beta tab must not be
        // listed.
        assertEquals(1, bar.suggestions.size());
        assertEquals(4, bar.suggestions.get(0).getType());
        // A RecyclerView row can only be clicked after layout, which clickRow performs.
        clickRow(bar.suggestionList, 0);
        idle();

        assertEquals("https://alpha.example.com/one", host.currentUrl());
        assertEquals(tabs, host.presenter.tabManager.getTabCount());
        // Picking a suggestion also closes the bar, so its fragment is gone from the manager.
        assertNull(fm.findFragmentByTag("SearchBarFragment"));
    }

    @Test
    public void addressFromUrlEditorOpensAsAddressAndIsKeptAsRecentQuery() throws Exception {
        host.presenter.openTab("https://start.example.com/", true);
        idle();
        SearchBarFragment bar = openBar();

        // The options button opens the URL editor, prefilled with the current tab's address as
        // asserted below.
        bar.optionsButton.performClick();
        idle();
        UrlEditorFragment editor = null;
        // The editor is found by type rather than by tag; if several match, the last one wins.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof UrlEditorFragment) editor = (UrlEditorFragment) f;
        }
        assertEquals("https://start.example.com/", editor.editText.getText().toString());
        editor.editText.setText("example.org/path");
        editor.submit();
        idle();

        assertEquals("http://example.org/path", host.currentUrl());
        assertNull(fm.findFragmentByTag("SearchBarFragment"));

        // Opened again with nothing typed, it offers the sent text as a recent query.
        settings.setMaxLines(32);
        bar = openBar();
        // Clearing the input makes the bar show suggestions for empty text, which is where recent
        // queries appear.
        bar.clearButton.performClick();
        SearchBarSuggestionsTest.waitFor(bar, 1);
        assertEquals(1, bar.suggestions.size());
        assertEquals(32, bar.suggestions.get(0).getType());
        assertEquals("example.org/path", bar.suggestions.get(0).getDisplayText());
    }

    @Test
    public void engineChosenInTheBarBuildsSearchesAndSuggestions() {
        // Engine id -1 is stored first, and the bar opens with suggestion provider mode 1 for it.
        settings.setOpacity(-1);
        host.presenter.openTab("https://start.example.com/", true);
        idle();
        SearchBarFragment bar = openBar();
        assertEquals(1, bar.suggestionProvider.mode);

        bar.engineButton.performClick();
        idle();
        // The engine button's dialog is the most recent one Robolectric has recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.id0082);
        List<SearchEngine> engines = SearchEngines.getAllEngines(shell);
        // Engines are looked up by id, because the list position of the engine with id -3 depends
        // on the order of getAllEngines.
        int bing = -1;
        for (int i = 0; i < engines.size(); i++) {
            if (engines.get(i).getId() == -3) bing = i;
        }
        // The list position and the row id are both passed as bing's index.
        choices.performItemClick(null, bing, bing);
        idle();

        // The chosen engine's id is written back to the setting that setOpacity stored.
        assertEquals(-3, settings.getOpacity());
        assertEquals(new BingSearch().getSearchUrl(), host.presenter.getSearchUrl());
        // The bar now asks the chosen engine's maker for suggestions.
        assertEquals(3, bar.suggestionProvider.mode);
    }

    /**
     * Assumes openSearchBar adds the bar under the tag "SearchBarFragment"; if it does not, the
     * method returns null.
     */
    private SearchBarFragment openBar() {
        host.openSearchBar();
        idle();
        return (SearchBarFragment) fm.findFragmentByTag("SearchBarFragment");
    }

    /**
     * RecyclerView creates view holders only for laid-out rows, so the list is measured and laid
     * out at exactly 1080×2000 before the holder is looked up. A position outside the laid-out
     * area gives a null holder, which fails the assertion.
     */
    private static void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue(holder != null);
        holder.itemView.performClick();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including tasks posted while it runs,
        // but it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
