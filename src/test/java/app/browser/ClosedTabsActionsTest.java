/*
 * Tests the closed-tabs screen through the real Shell activity under Robolectric. closeTab opens a
 * page and closes it by a host menu result, waiting until the tab store holds one more entry.
 * openClosedTabs shows the screen and waits for the expected row count. row and rowMenu lay the
 * list out and click a row or pick from its long-press menu. The checks read the adapter, the tab
 * store, the clipboard, started intents and the open tabs.
 */
package app.browser;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.tabs2.TabController;
import app.tabs3.TabEntry;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** Closed tabs: search, copy, share, delete one, queue one and pick another (both reopen), clear all. */
@RunWith(RobolectricTestRunner.class)
public class ClosedTabsActionsTest {


    /**
     * Adapter index of the row with this URL, or -1.
     */
    private static int rowOf(ClosedTabsFragment closed, String url) {
        for (int i = 0; i < closed.tabAdapter.getItemCount(); i++) {
            if (url.equals(closed.tabAdapter.getItem(i).getUrl())) return i;
        }
        return -1;
    }

    private static View row(ClosedTabsFragment closed, String url) {
        // A fixed 1080 by 4000 size is measured and laid out, so view holders exist for every row
        // these tests use. A URL that is not listed gives a null holder and fails here.
        closed.tabList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        closed.tabList.layout(0, 0, 1080, 4000);
        return closed.tabList.findViewHolderForAdapterPosition(rowOf(closed, url)).itemView;
    }

    /** Long-presses the row and picks a menu entry: 0 queue, 1 open, 2 delete, 3 copy, 4 share. */
    private static void rowMenu(ClosedTabsFragment closed, String url, int entry) {
        row(closed, url).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id0082)).performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ClosedTabsFragment openClosedTabs(Shell shell, ActionHost host, int rows) throws InterruptedException {
        host.onMenuResult(32, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment") != null);
        ClosedTabsFragment closed = (ClosedTabsFragment) shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment");
        assertNotNull(closed);
        // Rows load asynchronously; the count is awaited and then asserted, so a wrong count fails
        // with its value.
        waitFor(() -> closed.tabAdapter.getItemCount() == rows);
        assertEquals(rows, closed.tabAdapter.getItemCount());
        return closed;
    }

    private static void closeTab(ActionHost host, String url) throws InterruptedException {
        host.presenter.openTab(url, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The store size before closing, so the wait can tell that this close was recorded.
        int stored = AppComponent2.getTabStore().getAllTabs().size();
        host.onMenuResult(34, 1);
        waitFor(() -> AppComponent2.getTabStore().getAllTabs().size() == stored + 1);
    }

    private static List<String> storedUrls() {
        List<String> urls = new ArrayList<>();
        for (TabEntry tab : AppComponent2.getTabStore().getAllTabs()) urls.add(tab.getUrl());
        return urls;
    }

    @Test
    public void searchCopyDeleteReopenAndClear() throws InterruptedException {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        closeTab(host, "https://a.test/");
        closeTab(host, "https://b.test/");
        closeTab(host, "https://c.test/");
        // Tab count before any reopen; the later checks add to it.
        int open = host.presenter.tabManager.getTabCount();

        ClosedTabsFragment closed = openClosedTabs(shell, host, 3);
        // The search filters the rows by URL text, leaving only b.
        closed.searchField.setText("b.test");
        waitFor(() -> closed.tabAdapter.getItemCount() == 1);
        assertEquals("https://b.test/", closed.tabAdapter.getItem(0).getUrl());
        closed.searchField.setText("");
        waitFor(() -> closed.tabAdapter.getItemCount() == 3);

        // Entry 3 copies the row's URL to the clipboard.
        rowMenu(closed, "https://a.test/", 3);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://a.test/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Delete c: its row and its stored entry go.
        rowMenu(closed, "https://c.test/", 2);
        waitFor(() -> closed.tabAdapter.getItemCount() == 2);
        assertEquals(-1, rowOf(closed, "https://c.test/"));
        assertTrue(!storedUrls().contains("https://c.test/") && storedUrls().size() == 2);

        // Queue a (stays here), then pick b: both reopen, b in front.
        rowMenu(closed, "https://a.test/", 0);
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment"));
        // Clicking b reopens it together with the queued a, so two tabs are added and b is
        // current.
        row(closed, "https://b.test/").performClick();
        waitFor(() -> host.presenter.tabManager.getTabCount() == open + 2);
        assertEquals(open + 2, host.presenter.tabManager.getTabCount());
        assertEquals("https://b.test/", host.presenter.tabManager.getCurrentTab().getUrl());
        List<String> tabs = new ArrayList<>();
        for (TabController tab : host.presenter.tabManager.getTabs()) tabs.add(tab.getUrl());
        assertTrue(tabs.contains("https://a.test/"));
        // Both reopened entries leave the store, and c was already deleted, so it ends up empty.
        waitFor(() -> AppComponent2.getTabStore().getAllTabs().isEmpty());
        assertTrue(storedUrls().isEmpty());

        // Clear all, confirmed: the list and the store are empty.
        closeTab(host, "https://d.test/");
        ClosedTabsFragment again = openClosedTabs(shell, host, 1);
        // Opens the clear-all confirmation; the dialog button clicked next confirms it.
        again.actionBar.findViewById(R.id.id00b0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> again.tabAdapter.getItemCount() == 0);
        assertEquals(0, again.tabAdapter.getItemCount());
        assertTrue(storedUrls().isEmpty());
        // The clear-all item is disabled once nothing is left.
        assertTrue(again.clearAllItem.isDisabled());
    }

    @Test
    public void shareFromRowSendsItsUrl() throws InterruptedException {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        closeTab(host, "https://a.test/");
        closeTab(host, "https://b.test/");
        ClosedTabsFragment closed = openClosedTabs(shell, host, 2);
        // Earlier started activities are dropped, so the next one read is the share chooser.
        shadowOf(shell).clearNextStartedActivities();

        // Entry 4 starts a chooser wrapping an ACTION_SEND intent of type text/plain that carries
        // the row's URL.
        rowMenu(closed, "https://b.test/", 4);
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        assertNotNull("share chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://b.test/", send.getStringExtra(Intent.EXTRA_TEXT));
        // The list stays open and keeps both rows.
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag("ClosedTabsFragment"));
        assertEquals(2, closed.tabAdapter.getItemCount());
    }
}
