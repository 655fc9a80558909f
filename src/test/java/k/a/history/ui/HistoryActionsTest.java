/*
 * Seeds four history visits ten seconds apart and opens the history page from the browser menu.
 * The test then searches, copies and shares rows, opens one in the background, deletes a selection
 * and removes a single row. Each step checks the adapter's URLs; deletions also wait for the store
 * to agree. Row positions depend on the list state left by earlier steps, so the steps cannot be
 * reordered without changing positions. The background tab is only expected to open once the
 * library is popped.
 */
package k.a.history.ui;

import static k.a.history.ui.HistoryPagerTest.openPage;
import static k.a.history.ui.HistoryPagerTest.startBrowser;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.browser.ActionHost;
import app.data.model.HistoryItem;
import app.history.HistoryStore;
import app.tabs2.TabController;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** History rows: search, the long-press menu (open in background, copy, share) and deleting a selection. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActionsTest {

    /**
     * Runs every task posted to the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fixed 1080 by 4000 layout makes view holders exist for each of the few rows before they
     * are clicked.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Long-presses a row and picks an entry of its menu: 0 open in background, 1 open, 2 remove, 3 copy, 4 share. */
    private static void rowMenu(HistoryFragment history, int position, int entry) {
        layout(history.recyclerView);
        // The long press shows the row's menu dialog; the idle lets it appear before its list is
        // clicked.
        history.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id0082)).performItemClick(null, entry, entry);
        idle();
    }

    /**
     * Reads URLs from the adapter, so these checks see what is shown rather than what is stored.
     */
    private static List<String> urls(HistoryFragment history) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < history.historyAdapter.getItemCount(); i++) {
            urls.add(history.historyAdapter.getItem(i).getUrl());
        }
        return urls;
    }

    @Test
    public void searchRowMenuAndSelectionDelete() throws Exception {
        // Seconds, the same unit used for the visit times below.
        long now = System.currentTimeMillis() / 1000;
        HistoryStore store = AppComponent2.getHistoryStore();
        // The visit times run from now minus 40 to now minus 10 seconds, so newest first gives d,
        // c, b, a.
        store.insertAll(Arrays.asList(
                new HistoryItem("https://a.test/", "Alpha", null, 0, now - 40, 0),
                new HistoryItem("https://b.test/", "Beta", null, 0, now - 30, 0),
                new HistoryItem("https://c.test/", "Gamma", null, 0, now - 20, 0),
                new HistoryItem("https://d.test/", "Delta", null, 0, now - 10, 0)));
        Shell shell = startBrowser();
        ActionHost host = HistoryPagerTest.browser(shell);
        // Menu id 3 opens the library pager; page 1 is cast to the history fragment.
        HistoryFragment history = openPage(shell, 3, 1, HistoryFragment.class);
        assertNotNull(history);
        // Rows load asynchronously, so the test waits for all four before reading them.
        waitFor(() -> history.historyAdapter.getItemCount() == 4);
        assertEquals(Arrays.asList("https://d.test/", "https://c.test/", "https://b.test/", "https://a.test/"), urls(history));

        // Search by title, then an empty query brings the whole list back.
        history.searchBox.setText("Beta");
        // The filter runs asynchronously; only the title "Beta" matches, which leaves b.test
        // alone.
        waitFor(() -> history.historyAdapter.getItemCount() == 1);
        assertEquals(Arrays.asList("https://b.test/"), urls(history));
        history.searchBox.setText("");
        waitFor(() -> history.historyAdapter.getItemCount() == 4);
        assertEquals(4, history.historyAdapter.getItemCount());

        // Copy (entry 3) puts the row's address on the clipboard.
        rowMenu(history, 1, 3);
        // Row 1 of the restored list is c.test, so that address must be on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://c.test/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Share (entry 4) sends the address as text.
        rowMenu(history, 2, 4);
        // Row 2 is b.test, so the share intent must carry that address as its text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        // The share may arrive wrapped in a chooser; if it does, the inner send intent is taken
        // from EXTRA_INTENT.
        Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://b.test/", send.getStringExtra(Intent.EXTRA_TEXT));

        // Open in background (entry 0, place 2): the library stays open with the tab queued.
        rowMenu(history, 0, 0);
        // Row 0 is d.test. The library must still be showing, with one tab queued on the view
        // model instead of opened.
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag("TabsFragment"));
        assertEquals(1, history.viewModel.getTabs().size());
        assertEquals("https://d.test/", history.viewModel.getTabs().get(0).getUrl());

        // Select the first and third rows and delete them: exactly those go.
        history.actionBar.findViewById(R.id.id00b1).performClick();
        // After the action bar button, row clicks are expected to toggle selection rather than
        // open the row.
        idle();
        layout(history.recyclerView);
        // Rows 0 and 2 are d.test and b.test, so deleting them must leave c.test and a.test in
        // that order.
        history.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        history.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        history.actionBar.findViewById(R.id.id00b0).performClick();
        idle();
        // Confirms the delete in the dialog that the action bar's delete button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        idle();
        // The list is expected to change at once, while the store's deletion is waited for.
        assertEquals(Arrays.asList("https://c.test/", "https://a.test/"), urls(history));
        waitFor(() -> store.getAll().size() == 2);
        List<String> left = new ArrayList<>();
        for (HistoryItem item : store.getAll()) {
            left.add(item.getUrl());
        }
        // Only membership is checked here, since store order is not asserted.
        assertTrue(left.contains("https://c.test/") && left.contains("https://a.test/"));

        // Remove one row (entry 2).
        rowMenu(history, 0, 2);
        // Row 0 is now c.test, so removing it leaves only a.test, first in the list and then in
        // the store.
        assertEquals(Arrays.asList("https://a.test/"), urls(history));
        waitFor(() -> store.getAll().size() == 1);
        assertEquals("https://a.test/", store.getAll().get(0).getUrl());

        // Leaving the library opens the queued tab in the browser.
        int before = host.presenter.tabManager.getTabCount();
        // popBackStack is asynchronous, so the test waits on the tab count instead of checking at
        // once.
        shell.getSupportFragmentManager().popBackStack();
        waitFor(() -> host.presenter.tabManager.getTabCount() == before + 1);
        boolean opened = false;
        for (int i = 0; i < host.presenter.tabManager.getTabCount(); i++) {
            TabController tab = host.presenter.tabManager.getTabAt(i);
            // Scans every tab, since the reopened tab's index is not fixed.
            opened |= tab != null && "https://d.test/".equals(tab.getUrl());
        }
        assertTrue("background tab opened", opened);
    }
}
