/*
 * Seeds three visits ten days, three days and sixty seconds old, opens the history page through
 * the library pager, and checks the order and day headers. It then reads the range counts from the
 * view model and deletes since the time of range index 3. startBrowser, browser and openPage are
 * also used by the other history tests. openPage waits for the pager page, and its callers wait
 * again for their own data.
 */
package k.a.history.ui;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.browser.ActionHost;
import app.data.model.HistoryItem;
import app.history.HistoryStore;
import app.tabs4.TabsFragment;
import inject.AppComponent2;
import mark.via.Shell;

/** History from the browser menu: visits newest first under day headers, deleted by range. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPagerTest {


    /**
     * Sets the agreement state before building the activity, then idles so start-up work is done.
     */
    public static Shell startBrowser() {
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shell;
    }

    /**
     * The browser fragment is found by the Shell.TAG_BROWSER tag.
     */
    public static ActionHost browser(Shell shell) {
        return (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    /** Opens the library pager with a browser menu id and returns the page fragment shown. */
    public static <T> T openPage(Shell shell, int menuId, int position, Class<T> type) throws InterruptedException {
        // The flags value 1 is sent with every menu id used by these tests.
        browser(shell).onMenuResult(menuId, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        TabsFragment tabs = (TabsFragment) shell.getSupportFragmentManager().findFragmentByTag("TabsFragment");
        assertNotNull(tabs);
        // ViewPager2's FragmentStateAdapter tags each page "f" plus its item id, which equals the
        // position under the default ids. The page is attached asynchronously, hence the wait.
        waitFor(() -> tabs.getChildFragmentManager().findFragmentByTag("f" + position) != null);
        return type.cast(tabs.getChildFragmentManager().findFragmentByTag("f" + position));
    }

    @Test
    public void visitsNewestFirstUnderDayHeadersAndDeletedByRange() throws InterruptedException {
        // Seconds, the same unit used for the visit times.
        long now = System.currentTimeMillis() / 1000;
        HistoryStore store = AppComponent2.getHistoryStore();
        store.insertAll(Arrays.asList(
                new HistoryItem("https://old.test/", "Old", null, 0, now - 10 * 86400, 0),
                new HistoryItem("https://week.test/", "Week", null, 0, now - 3 * 86400, 0),
                new HistoryItem("https://now.test/", "Now", null, 0, now - 60, 0)));

        Shell shell = startBrowser();
        HistoryFragment history = openPage(shell, 3, 1, HistoryFragment.class);
        assertNotNull(history);
        // Rows load asynchronously, so the test waits for all three first.
        waitFor(() -> history.historyAdapter.getItemCount() == 3);

        assertEquals(3, history.historyAdapter.getItemCount());
        // Newest first: now.test at 60 s old, then week.test at three days, then old.test at ten
        // days.
        assertEquals("https://now.test/", history.historyAdapter.getItem(0).getUrl());
        assertEquals("https://week.test/", history.historyAdapter.getItem(1).getUrl());
        assertEquals("https://old.test/", history.historyAdapter.getItem(2).getUrl());
        // Each visit is on its own day, so each row starts a section with its own label.
        for (int i = 0; i < 3; i++) {
            // Each row must be the first of its section and carry a non-null title.
            assertTrue(history.cacheTracker.getHeaderForPosition(i).isFirst());
            assertNotNull(history.cacheTracker.getHeaderForPosition(i).getTitle());
        }

        // The range dialog's "7 days" entry: its time is the one the fragment deletes since.
        List<Pair<Long, Integer>>[] ranges = new List[1];
        history.viewModel.loadDailyCounts().subscribe(list -> ranges[0] = list);
        waitFor(() -> ranges[0] != null);
        // Five range entries are expected. Index 1 counts only the 60 s visit, index 3 adds the
        // three-day one, and index 4 counts all three.
        assertEquals(5, ranges[0].size());
        assertEquals(Integer.valueOf(1), ranges[0].get(1).second);
        assertEquals(Integer.valueOf(2), ranges[0].get(3).second);
        assertEquals(Integer.valueOf(3), ranges[0].get(4).second);
        // Deleting since index 3's time removes now.test and week.test, which leaves old.test.
        history.viewModel.deleteSince(ranges[0].get(3).first);
        waitFor(() -> history.historyAdapter.getItemCount() == 1);

        assertEquals(1, history.historyAdapter.getItemCount());
        assertEquals("https://old.test/", history.historyAdapter.getItem(0).getUrl());
        assertEquals(1, store.getAll().size());
        // The remaining row must still have a header.
        assertFalse(history.cacheTracker.getHeaderForPosition(0) == null);
    }
}
