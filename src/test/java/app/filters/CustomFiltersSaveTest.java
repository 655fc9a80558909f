/*
 * Saves filter text through the custom filters editor reached from browser menu 23 and waits for
 * the filter engine to pick it up. It then checks the result in a reopened editor, on page
 * requests and the blocker stylesheet, and in the ad-block screen's rule count. startAndSave is
 * the shared path: start, wait for the first filter load, open the editor, wait for its file read,
 * save, wait until the engine blocks, then return to the browser. The last test turns the editor's
 * file path into a directory so the write fails. Request building and body reading come from
 * PageBlockingTest.
 */
package app.filters;

import static app.filter.PageBlockingTest.read;
import static app.filter.PageBlockingTest.request;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.ActionHost;
import app.filter.FilterEngine;
import app.flags.ReaderSettings;
import app.ui.itemlist.CheckableItemView;
import app.ui.settings.SettingsNav;
import app.ui.util.FragmentUtils;
import app.util2.SizeFormatter;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/**
 * Filters typed in the custom filters editor are saved to its file, loaded back, and block on a
 * page with ad-block on; the ad-block screen's row 1 counts the rules loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFiltersSaveTest {

    /**
     * One comment line and one blocking rule; the editor reads this back with one trailing newline
     * added.
     */
    private static final String FILTERS = "! mine\n||ads.example.com^";
    private static final String PAGE = "https://news.test/article";
    /**
     * FILTERS plus an exception, a domain-limited block and a hiding rule, which makes four rules
     * once the comment line is left out.
     */
    private static final String RULES = FILTERS + "\n@@||ads.example.com/allowed/\n"
            + "||promo.example^$domain=news.test\nnews.test##.ad-banner";


    /**
     * Adds another editor instance under its own tag and idles the looper so the transaction
     * commits before the lookup.
     */
    private static CustomFiltersFragment open(Shell shell, String tag) {
        FragmentUtils.addFragment(shell, CustomFiltersFragment.class, null, tag);
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomFiltersFragment) shell.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Starts the browser (ad-block on, as for a new user), saves the rules in the editor from
     * browser menu 23 and goes back to the browser.
     */
    private static Shell startAndSave(String filters) throws InterruptedException {
        Shell shell = SettingsNav.start();
        // the load the engine starts with
        waitFor(() -> AppComponent2.getReaderSettings().getFilterLoadTime() > 0);
        SettingsNav.menu(shell, 23);
        CustomFiltersFragment editor = SettingsNav.find(shell, CustomFiltersFragment.class);
        // Waits until the editor has read its file, or there is no file, before replacing the
        // text, so the typed text is what gets saved.
        waitFor(() -> !editor.originalText.isEmpty() || !new java.io.File(editor.filePath).exists());
        editor.editor.setText(filters);
        editor.saveAndRun(null);
        // The wait ends once the engine matches the saved blocking rule for a news.test page.
        waitFor(() -> AppComponent2.getFilterEngine().shouldBlockUrl("https://ads.example.com/banner.js", "https://news.test/"));
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        return shell;
    }

    @Test
    public void savedFiltersAreReadBackAndBlock() throws InterruptedException {
        Shell shell = startAndSave(FILTERS);
        assertTrue(AppComponent2.getFilterEngine().shouldBlockUrl("https://ads.example.com/banner.js", "https://news.test/"));
        CustomFiltersFragment reopened = open(shell, "custom2");
        waitFor(() -> reopened.editor.getText().length() > 0);
        // The text read back is the saved text with one newline appended at the end.
        assertEquals(FILTERS + "\n", reopened.editor.getText().toString());
    }

    @Test
    public void savedFiltersBlockAndHideOnAPage() throws Exception {
        ActionHost host = SettingsNav.browser(startAndSave(RULES));
        host.openUrl(PAGE);
        SettingsNav.idle();
        WebView view = host.presenter.currentWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, PAGE, null);
        // On a news.test page, both the plain block and the domain-limited block get the empty
        // response, and the allowed path gets null.
        assertSame(FilterEngine.EMPTY_RESPONSE, client.shouldInterceptRequest(view, request("https://ads.example.com/a.js", false)));
        assertSame(FilterEngine.EMPTY_RESPONSE, client.shouldInterceptRequest(view, request("https://promo.example/p.js", false)));
        assertNull(client.shouldInterceptRequest(view, request("https://ads.example.com/allowed/lib.js", false)));

        client.onPageFinished(view, PAGE);
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("https://news.test/via_inject_blocker.css"));
        WebResourceResponse css = client.shouldInterceptRequest(view, request("https://news.test/via_inject_blocker.css", false));
        assertTrue(read(css).contains(".ad-banner"));
    }

    @Test
    public void rowOneOfTheAdBlockScreenShowsTheRulesLoaded() throws Exception {
        Shell shell = startAndSave(RULES);
        // Menu 28 with 2 opens the ad-block screen. Its list has to be laid out before any view
        // holder exists.
        SettingsNav.browser(shell).onMenuResult(28, 2);
        SettingsNav.idle();
        RecyclerView list = SettingsNav.find(shell, SettingsFragment.class).recyclerView;
        SettingsNav.layout(list);
        ReaderSettings settings = AppComponent2.getReaderSettings();
        assertTrue(settings.getFilterLoadTime() > 0);
        // Adapter position 0 is the row called row 1 here. Its subtitle combines the rule count
        // with the formatted load time.
        TextView row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(CheckableItemView.subtitleId);
        // the comment line is no rule
        assertEquals(shell.getString(R.string.str003f, 4, SizeFormatter.formatTime(settings.getFilterLoadTime())), row.getText().toString());
    }

    @Test
    public void failedWriteKeepsTheEditorOpenWithItsText() throws Exception {
        Shell shell = SettingsNav.start();
        waitFor(() -> AppComponent2.getReaderSettings().getFilterLoadTime() > 0);
        SettingsNav.menu(shell, 23);
        CustomFiltersFragment editor = SettingsNav.find(shell, CustomFiltersFragment.class);
        waitFor(() -> !editor.originalText.isEmpty() || !new java.io.File(editor.filePath).exists());
        // a folder where the file goes: the write fails
        java.io.File file = new java.io.File(editor.filePath);
        // delete only succeeds on a file; mkdirs must then create a directory at that path, so the
        // assertion guards the setup.
        file.delete();
        assertTrue(file.mkdirs());
        editor.editor.setText(FILTERS);
        // Twenty rounds of a 50 ms sleep plus an idle give the save about a second to finish
        // before the checks.
        editor.saveAndClose();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            SettingsNav.idle();
        }
        // After the failed write, the editor is still attached and its text is unchanged.
        assertTrue(editor.isAdded());
        assertEquals(FILTERS, editor.editor.getText().toString());
    }
}
