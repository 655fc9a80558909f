/*
 * Checks how page settings reach the open tab, with each test first starting the shell and its
 * browser fragment through SettingsNav. load navigates the current tab, lets the main looper run,
 * and returns that tab's WebSettings, so a change made on a settings screen is read at the next
 * load. The reader test answers the page's evaluated script by hand and expects the style script
 * only after a true answer. FindResults shadows WebView for one test so the listener the find
 * panel sets is kept and can be fired directly.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import app.findbar.FindInPageFragment;
import app.sitesettings.FontSettingsFragment;
import app.tabs2.TabController;
import app.ui.rows.SeekBarRowView;
import app.ui.settings.SettingsFragment;
import app.ui.settings.SettingsNav;
import app.util2.EntryHelper;
import mark.via.Shell;

/**
 * Page settings changed from the browser menu reach the open tab at its next load, the reader look
 * the reader view at once; the find panel shows the page's match count.
 */
@RunWith(RobolectricTestRunner.class)
public class PageSettingsTest {

    /**
     * Both fields are null until start runs, so every test calls it first.
     */
    private Shell shell;
    private ActionHost host;

    private void start() {
        shell = SettingsNav.start();
        host = SettingsNav.browser(shell);
    }

    /** Loads the address in the current tab as the browser does and returns the view's settings. */
    private WebSettings load(String url) {
        TabController tab = host.currentItem();
        tab.loadUrl(url);
        SettingsNav.idle();
        return tab.getCurrentWebView().getSettings();
    }

    @Test
    public void zoomChangedInItsScreenReachesTheOpenTab() {
        start();
        // The new zoom is set relative to the value read after a load: with before at 100 the
        // screen gets 160, and the next load must report 160.
        int before = load("https://zoom.example/").getTextZoom();
        host.onMenuResult(29, 1);
        SettingsNav.idle();
        FontSettingsFragment screen = SettingsNav.find(shell, FontSettingsFragment.class);
        screen.viewModel.setTextZoom(before + 60);
        // Popping the screen returns to the browser; the zoom is checked on a fresh load, not on
        // the page already open.
        shell.getSupportFragmentManager().popBackStack();
        SettingsNav.idle();

        assertEquals(before + 60, load("https://zoom.example/next").getTextZoom());
    }

    @Test
    public void desktopModeSendsTheDesktopAgentAfterReloadOnNextSiteAndInNewTab() {
        start();
        String mobile = load("https://plain.example/").getUserAgentString();
        // The fourth built-in agent is the expected desktop one; the assert below makes sure it
        // differs from the mobile agent, so the later checks can tell the two apart.
        String desktop = EntryHelper.BUILTIN_AGENTS[3];
        assertNotEquals(desktop, mobile);

        // Menu result 8 is sent twice: after the first, the open view, the next load and a new tab
        // all carry the desktop agent; after the second, the agent read first is back.
        host.onMenuResult(8, 1);
        SettingsNav.idle();
        assertEquals(desktop, host.currentItem().getCurrentWebView().getSettings().getUserAgentString());
        assertEquals(desktop, load("https://plain2.example/").getUserAgentString());
        host.openTab("https://plain3.example/");
        SettingsNav.idle();
        assertEquals(desktop, host.currentItem().getCurrentWebView().getSettings().getUserAgentString());

        host.onMenuResult(8, 1);
        SettingsNav.idle();
        assertEquals(mobile, host.currentItem().getCurrentWebView().getSettings().getUserAgentString());
    }

    @Test
    public void readerLookChangedInItsScreenReachesTheReaderViewOnly() {
        start();
        load("https://reader.example/");
        ShadowWebView page = shadowOf(host.currentItem().getCurrentWebView());

        // setReaderTextSize leaves the page's check script as the last evaluated one, and its
        // callback is answered next.
        setReaderTextSize(25);
        // the page answers that it shows the reader view
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        SettingsNav.idle();
        assertTrue(page.getLastEvaluatedJavascript().contains("font-size: 25px"));

        setReaderTextSize(20);
        // Kept before answering false, so the assert can show that nothing was evaluated after it.
        String query = page.getLastEvaluatedJavascript();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        SettingsNav.idle();
        assertEquals("no reader style on a plain page", query, page.getLastEvaluatedJavascript());
    }

    /** Menu 36 (reader look), its text size slider (10 to 30 px) dragged to the size, then back. */
    private void setReaderTextSize(int px) {
        host.onMenuResult(36, 1);
        SettingsNav.idle();
        RecyclerView list = SettingsNav.find(shell, SettingsFragment.class).recyclerView;
        // SettingsNav.layout gives the list a size so its rows, and the seek bar among them, are
        // bound before findViewById looks for it.
        SettingsNav.layout(list);
        SeekBar size = list.findViewById(SeekBarRowView.seekBarId);
        // Progress is offset from 10 px: 25 px is progress 15 and 20 px is progress 10.
        size.setProgress(px - 10);
        // The stop-tracking callback is called by hand, as at the end of a real drag, and the test
        // relies on it to apply the size.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        shell.getSupportFragmentManager().popBackStack();
        SettingsNav.idle();
    }

    /** Host stand-in: Robolectric's WebView drops its find listener; this one keeps it. */
    @Implements(WebView.class)
    public static class FindResults extends ShadowWebView {
        /**
         * Last listener given to setFindListener, or null once cleared, which the test checks
         * after the panel closes.
         */
        WebView.FindListener listener;

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            this.listener = listener;
        }
    }

    @Test
    @Config(shadows = FindResults.class)
    public void findPanelShowsThePagesMatchCountUntilClosed() {
        start();
        load("https://find.example/");
        host.onMenuResult(11, 1);
        SettingsNav.idle();
        FindInPageFragment panel = (FindInPageFragment) host.getChildFragmentManager().findFragmentByTag("panel");
        panel.inputField.setText("needle");
        FindResults page = Shadow.extract(host.currentItem().getCurrentWebView());

        // The active match index of the find listener is zero-based, so index 1 of 3 matches shows
        // as 2/3.
        page.listener.onFindResultReceived(1, 3, true);
        assertEquals(View.VISIBLE, panel.counterView.getVisibility());
        assertEquals("2/3", panel.counterView.getText().toString());

        panel.getView().findViewById(app.findbar.FindBarView.closeId).performClick();
        SettingsNav.idle();
        // Closing the panel must clear the find listener.
        assertNull(page.listener);
        assertTrue(host.getChildFragmentManager().findFragmentByTag("panel") == null);
    }
}
