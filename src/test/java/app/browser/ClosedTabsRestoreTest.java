/*
 * Drives the browser screen end to end under Robolectric. The agreement setting is written before
 * Shell is built, then a tab is opened and closed through menu result 34, after which the tab
 * count must drop by one and the closed-tab store gets an entry. Menu result 32 then shows
 * ClosedTabsFragment, whose single row is clicked. Afterwards the tab count must be back to its
 * earlier value, the fragment gone, the current tab on the closed URL and the store empty again.
 */
package app.browser;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tabs2.TabController;
import inject.AppComponent2;
import mark.via.Shell;

/** A tab closed from the menu is listed on the closed tabs screen and comes back when picked. */
@RunWith(RobolectricTestRunner.class)
public class ClosedTabsRestoreTest {


    @Test
    public void closedTabIsRestoredIntoTheBrowser() throws InterruptedException {
        // Written before the activity is built, as in the other tests here, so Shell starts with
        // this setting already in place.
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        host.presenter.openTab("https://closed.test/page", true);
        shadowOf(Looper.getMainLooper()).idle();
        int open = host.presenter.tabManager.getTabCount();
        host.onMenuResult(34, 1);
        // The store fills outside the menu call, so it is polled; the tab count is compared only
        // once the entry has landed.
        waitFor(() -> !AppComponent2.getTabStore().getAllTabs().isEmpty());
        assertEquals(open - 1, host.presenter.tabManager.getTabCount());

        host.onMenuResult(32, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment") != null);
        ClosedTabsFragment closed = (ClosedTabsFragment) shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment");
        assertNotNull(closed);
        waitFor(() -> closed.tabAdapter.getItemCount() == 1);
        assertEquals("https://closed.test/page", closed.tabAdapter.getItem(0).getUrl());
        // The only entry must open its own section in the tracker's header data.
        assertTrue(closed.selectionTracker.getHeaderForPosition(0).isFirst());

        // A view holder exists only once the list has laid out its rows, hence the wait before the
        // click.
        waitFor(() -> closed.tabList.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder row = closed.tabList.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        waitFor(() -> host.presenter.tabManager.getTabCount() == open);

        assertNull(shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment"));
        assertEquals(open, host.presenter.tabManager.getTabCount());
        TabController current = host.presenter.tabManager.getCurrentTab();
        assertEquals("https://closed.test/page", current.getUrl());
        // Restoring also empties the store outside the click, so it is polled before the final
        // check.
        waitFor(() -> AppComponent2.getTabStore().getAllTabs().isEmpty());
        assertTrue(AppComponent2.getTabStore().getAllTabs().isEmpty());
    }
}
