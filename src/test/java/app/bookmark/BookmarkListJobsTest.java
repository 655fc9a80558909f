/*
 * Exercises the bookmark list's search, item and folder menus, sort orders and drag reordering
 * through the real Shell activity under Robolectric. Bookmarks and folders are written into the
 * store before openList shows the list, so the list's first load already holds them. The tests
 * then act on the list fragment, calling its private menu handlers by reflection. They check the
 * listed titles, the open tabs, the stored order or the saved sort setting.
 */
package app.bookmark;

import static app.bookmark.BookmarkEditorTest.saveItem;
import static app.bookmark.BookmarkFlowTest.bookmarkList;
import static app.bookmark.BookmarkFlowTest.layout;
import static app.bookmark.BookmarkFlowTest.lists;
import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AdapterView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.bookmark.list.BookmarkEntry;
import app.bookmark.list.BookmarkFragment;
import app.browser.ActionHost;
import inject.AppComponent2;
import mark.via.Shell;

/** The bookmark list's search, open in background, open all as tabs, sorts and drag-reorder. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListJobsTest {

    private Shell shell;
    private ActionHost host;
    private BookmarkFragment list;
    private final BookmarkStore store = AppComponent2.getBookmarkStore();

    @Before
    public void start() throws InterruptedException {
        AppComponent2.getReaderSettings().setAgreementState(1);
        // Set before the activity is built; sortsOrderTheListAndAreKept expects this mode to list
        // bookmarks in the order they were saved.
        AppComponent2.getReaderSettings().setSortMode(0);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    /**
     * Must run after the test's data is saved, so the list's first load includes it.
     */
    private void openList() throws InterruptedException {
        host.onMenuResult(2, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        list = bookmarkList(shell);
        assertNotNull(list);
        waitFor(() -> list.bookmarkViewModel.getItems().getValue() != null);
    }

    private BookmarkFolder saveFolder(String title) {
        // Written straight to the store under a random id, bypassing the folder editor.
        BookmarkFolder folder = BookmarkFolder.createWithId(UUID.randomUUID().toString(), title);
        store.updateFolder(folder);
        return folder;
    }

    /** The titles of the listed bookmarks, in list order. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (BookmarkEntry entry : list.bookmarkViewModel.getItems().getValue()) {
            if (!entry.isFolder()) titles.add(entry.getItem().getTitle());
        }
        return titles;
    }

    /**
     * Calls the private handler named menu with the signature (target type, AdapterView, View,
     * int, long). The lookup uses target's exact runtime class, so it must match the declared
     * parameter type. Position picks the menu entry, and the views are passed as null.
     */
    private void choose(String menu, Object target, int position) throws Exception {
        Method choice = BookmarkFragment.class.getDeclaredMethod(menu, target.getClass(), AdapterView.class, View.class, int.class, long.class);
        choice.setAccessible(true);
        choice.invoke(list, target, null, null, position, 0L);
    }

    @Test
    public void searchBoxFindsBookmarksAndFoldersInTheTree() throws InterruptedException {
        BookmarkFolder travel = saveFolder("Travel");
        saveItem(store, "Rome guide", "https://rome.test/", travel.getId());
        saveItem(store, "Cooking", "https://cook.test/", "");
        openList();
        waitFor(() -> lists(list, "Travel") && lists(list, "https://cook.test/"));

        // "rome" matches a bookmark inside Travel, so search reaches into subfolders; meanwhile
        // Travel itself and the top-level Cooking are not listed.
        list.searchBox.setText("rome");
        waitFor(() -> lists(list, "https://rome.test/"));
        assertTrue(lists(list, "https://rome.test/"));
        assertFalse(lists(list, "https://cook.test/"));
        assertFalse(lists(list, "Travel"));

        // A folder is found by its title, without the bookmarks inside it.
        list.searchBox.setText("trav");
        waitFor(() -> lists(list, "Travel"));
        assertTrue(lists(list, "Travel"));
        assertFalse(lists(list, "https://rome.test/"));

        // Clearing the box goes back to the top level, where the bookmark inside Travel is no
        // longer shown.
        list.searchBox.setText("");
        waitFor(() -> lists(list, "https://cook.test/"));
        assertTrue(lists(list, "Travel") && lists(list, "https://cook.test/"));
        assertFalse(lists(list, "https://rome.test/"));
    }

    @Test
    public void openInBackgroundThenOpenFolderAsTabs() throws Exception {
        BookmarkFolder news = saveFolder("News");
        BookmarkItem later = saveItem(store, "Later", "https://later.test/", "");
        saveItem(store, "First", "https://first.test/", news.getId());
        saveItem(store, "Second", "https://second.test/", news.getId());
        // A page is open first, so the tab count below has a real starting point.
        host.presenter.openTab("https://start.test/", true);
        waitFor(() -> host.currentUrl() != null);
        int tabs = host.presenter.tabManager.getTabCount();
        openList();
        waitFor(() -> lists(list, "News"));

        // Item menu "open in background": the screen stays.
        choose("onBookmarkMenuSelected", later, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag("TabsFragment"));

        // Folder menu "open all": the first in front, the screen closes and every tab opens.
        choose("onFolderMenuSelected", news, 1);
        // Three more tabs: Later from the earlier step, plus First and Second from News.
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") == null
                && host.presenter.tabManager.getTabCount() == tabs + 3);
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("TabsFragment"));
        assertEquals(tabs + 3, host.presenter.tabManager.getTabCount());
        assertEquals("https://first.test/", host.currentUrl());
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < host.presenter.tabManager.getTabCount(); i++) {
            urls.add(host.presenter.tabManager.getTabAt(i).getUrl());
        }
        // Only membership is checked, not tab order.
        assertTrue(urls.toString(), urls.containsAll(Arrays.asList("https://later.test/", "https://second.test/", "https://start.test/")));
    }

    @Test
    public void sortsOrderTheListAndAreKept() throws InterruptedException {
        saveItem(store, "Zeta", "https://zeta.test/", "");
        saveItem(store, "alpha", "https://alpha.test/", "");
        saveItem(store, "Mid", "https://mid.test/", "");
        openList();
        waitFor(() -> titles().size() == 3);
        // Mode 0 keeps the save order: Zeta, alpha, Mid.
        assertEquals(Arrays.asList("Zeta", "alpha", "Mid"), titles());

        // Order 1 gives the reverse of the save order.
        list.bookmarkViewModel.setSortOrder(1);
        waitFor(() -> titles().get(0).equals("Mid"));
        assertEquals(Arrays.asList("Mid", "alpha", "Zeta"), titles());

        list.bookmarkViewModel.setSortOrder(2);
        waitFor(() -> titles().get(0).equals("alpha"));
        // Order 2 sorts by title ignoring case: "alpha" comes before "Mid", although a plain
        // String comparison would put the lowercase 'a' after 'M'.
        assertEquals(Arrays.asList("alpha", "Mid", "Zeta"), titles());
        // The chosen order is kept in the reader settings.
        assertEquals(2, AppComponent2.getReaderSettings().getSortMode());
    }

    @Test
    public void dragReorderIsStored() throws InterruptedException {
        saveItem(store, "One", "https://one.test/", "");
        saveItem(store, "Two", "https://two.test/", "");
        saveItem(store, "Three", "https://three.test/", "");
        openList();
        waitFor(() -> titles().size() == 3);
        list.selectionTracker.setSelectionMode(true);
        // Lays out the views so that findViewHolderForAdapterPosition returns bound holders.
        layout(list.requireParentFragment().requireView());
        RecyclerView rows = list.recyclerView;

        // "One" dragged down past "Two" and "Three", then dropped.
        BookmarkFragment.DragCallback drag = list.new DragCallback();
        RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
        // The drag starts on row 0's holder and ends with the null-holder call after the loop.
        drag.onSelectedChanged(first, 2);
        // The row moves one step at a time, from to-1 to to, each onMove paired with onMoved;
        // after two steps One sits at index 2.
        for (int to = 1; to <= 2; to++) {
            RecyclerView.ViewHolder target = rows.findViewHolderForAdapterPosition(to);
            assertTrue(drag.onMove(rows, first, target));
            drag.onMoved(rows, first, to - 1, target, to, 0, 0);
        }
        drag.onSelectedChanged(null, 0);
        // The new order is stored only when the drag ends, so the wait is on the stored order
        // values.
        waitFor(() -> store.findItemByUrl("https://one.test/").getOrder() > store.findItemByUrl("https://three.test/").getOrder());

        // Reloading from the store shows the order was saved, not just shown on screen.
        list.bookmarkViewModel.refresh();
        waitFor(() -> titles().get(2).equals("One"));
        assertEquals(Arrays.asList("Two", "Three", "One"), titles());

        // Sorted by name, rows don't move.
        list.bookmarkViewModel.setSortOrder(2);
        waitFor(() -> titles().get(0).equals("One"));
        // Laid out again because the rows were rebound after the sort.
        layout(list.requireParentFragment().requireView());
        // onMove refuses the move while a name sort is active.
        assertFalse(drag.onMove(rows, rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1)));
    }
}
