/*
 * Opens a page in a new tab, sends menu id 34 and waits until the tab store records a closed tab.
 * It then opens the history page and its closed tabs list, and picks the single row there. The
 * picked tab must close both the closed tabs screen and the library. The browser must then be back
 * to the tab count seen before menu 34, with that page current.
 */
package k.a.history.ui;

import static k.a.history.ui.HistoryPagerTest.browser;
import static k.a.history.ui.HistoryPagerTest.openPage;
import static k.a.history.ui.HistoryPagerTest.startBrowser;
import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.ActionHost;
import app.browser.ClosedTabsFragment;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The history page's left bar button opens the closed tabs; a tab picked there reopens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class HistoryClosedTabsTest {

    @Test
    public void closedTabPickedFromHistoryReopensInBrowser() throws InterruptedException {
        Shell shell = startBrowser();
        ActionHost host = browser(shell);
        // The page is opened as a fresh tab, whose URL is checked at the end.
        host.presenter.openTab("https://closed.test/page", true);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken with the new tab still open, so reopening it must bring the count
        // back to this number.
        int open = host.presenter.tabManager.getTabCount();
        host.onMenuResult(34, 1);
        // The closed tab is stored asynchronously, so the test waits before the closed list is
        // opened.
        waitFor(() -> !AppComponent2.getTabStore().getAllTabs().isEmpty());

        HistoryFragment history = openPage(shell, 3, 1, HistoryFragment.class);
        // The history page must finish setting up before its action bar button is used.
        waitFor(() -> history.initialized);
        history.actionBar.findViewById(R.id.id00b8).performClick();
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment") != null);
        ClosedTabsFragment closed = (ClosedTabsFragment) shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment");
        assertNotNull(closed);
        waitFor(() -> closed.tabAdapter.getItemCount() == 1);
        // The list is laid out asynchronously, so the test waits for row 0's holder before
        // clicking it.
        waitFor(() -> closed.tabList.findViewHolderForAdapterPosition(0) != null);
        closed.tabList.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The pick closes the closed tabs and the library, and the browser has the tab back.
        waitFor(() -> host.presenter.tabManager.getTabCount() == open);
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment"));
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("TabsFragment"));
        assertEquals(open, host.presenter.tabManager.getTabCount());
        // The reopened tab becomes the current one.
        assertEquals("https://closed.test/page", host.presenter.tabManager.getCurrentTab().getUrl());
    }
}
