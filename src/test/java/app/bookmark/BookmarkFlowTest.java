package app.bookmark;

import static mark.via.Waits.settle;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.bookmark.list.BookmarkEntry;
import app.bookmark.list.BookmarkFragment;
import app.bookmark2.BookmarkEditFragment;
import app.bookmark2.BookmarkPagerFragment;
import app.browser.ActionHost;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** Bookmarks added from a page through the browser menu are listed in their folder. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFlowTest {

    private Shell shell;
    private ActionHost host;


    /**
     * Measures and lays out the view at exactly 1080×1920 and then idles the main looper, so
     * RecyclerView rows exist and posted work has run.
     */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bookmark list of the library screen v://bookmarks opened. */
    public static BookmarkFragment bookmarkList(Shell shell) {
        // The library screen's view is laid out first, so its child fragments and their lists are
        // in place before they are searched.
        Fragment tabs = shell.getSupportFragmentManager().findFragmentByTag("TabsFragment");
        assertNotNull(tabs);
        layout(tabs.requireView());
        for (Fragment child : tabs.getChildFragmentManager().getFragments()) {
            if (child instanceof BookmarkFragment) {
                return (BookmarkFragment) child;
            }
        }
        // Returns null if the library screen holds no BookmarkFragment; callers assert on that.
        return null;
    }

    static boolean lists(BookmarkFragment list, String text) {
        // Reads only the view model's current value, which is null until the first load ends, and
        // returns false in that case.
        List<BookmarkEntry> entries = list.bookmarkViewModel.getItems().getValue();
        if (entries == null) {
            return false;
        }
        for (BookmarkEntry entry : entries) {
            // Folders match on their title and bookmarks on their URL, so "Reading" finds a folder
            // and a URL finds a bookmark.
            if (entry.isFolder() ? text.equals(entry.getFolder().getTitle()) : text.equals(entry.getItem().getUrl())) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void start() throws InterruptedException {
        // Set before the activity is built, so setup shows the browser fragment that the test then
        // looks up.
        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.presenter.openTab("https://news.test/story", true);
        waitFor(() -> host.currentUrl() != null);
    }

    /** The address panel's bookmark button leaves a page already bookmarked as it is. */
    @Test
    public void addressPanelBookmarksPageOnce() throws InterruptedException {
        host.onBookmark();
        waitFor(() -> AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story") != null);
        app.bookmark.BookmarkItem saved = AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story");
        // The title is changed so that a later call which rewrote the bookmark would show up as a
        // changed title.
        saved.setTitle("Kept title");
        AppComponent2.getBookmarkStore().updateItem(saved);
        host.onBookmark();
        host.onBookmark();
        // Both extra calls get time to finish before the store is counted.
        settle();
        int count = 0;
        for (app.bookmark.BookmarkItem item : AppComponent2.getBookmarkStore().getAllItems()) {
            if ("https://news.test/story".equals(item.getUrl())) count++;
        }
        assertEquals(1, count);
        assertEquals(saved.getId(), AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story").getId());
        assertEquals("Kept title", AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story").getTitle());
    }

    @Test
    public void menuAddsBookmarkAndListShowsIt() throws InterruptedException {
        host.onMenuResult(7, 1);
        waitFor(() -> AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story") != null);
        assertNotNull(AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story"));

        // Menu id 2 opens the library screen under the tag "TabsFragment".
        host.onMenuResult(2, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        BookmarkFragment list = bookmarkList(shell);
        assertNotNull(list);
        waitFor(() -> lists(list, "https://news.test/story"));
        assertTrue(lists(list, "https://news.test/story"));

        // Checked, the same menu item removes it again.
        host.onMenuResult(7, 1 | 8);
        waitFor(() -> AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story") == null);
        assertNull(AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story"));
    }

    @Test
    public void dialogSavesTextThatIsNoAddressAsTheEngineSearch() throws InterruptedException {
        // a built-in engine (DuckDuckGo): its template is the engine's own, not a stored one
        AppComponent2.getReaderSettings().setOpacity(-10);
        // Flags 1 | 2 = 3 open the add-bookmark dialog under the tag "bookmark" instead of saving
        // at once, so nothing is stored until its save button is clicked.
        host.onMenuResult(7, 1 | 2);
        shadowOf(Looper.getMainLooper()).idle();
        BookmarkPagerFragment dialog = (BookmarkPagerFragment) host.getChildFragmentManager().findFragmentByTag("bookmark");
        waitFor(() -> dialog.viewModel.getCurrentFolderLiveData().getValue() != null);
        for (Fragment child : dialog.getChildFragmentManager().getFragments()) {
            if (child instanceof BookmarkEditFragment) {
                ((TextView) child.requireView().findViewById(R.id.id0040)).setText("lake.test/trail");
                child.requireView().findViewById(R.id.id00cb).performClick();
            }
        }
        // The text is URL-encoded into the engine's query, with "/" written as "%2F".
        String search = "https://duckduckgo.com/?q=lake.test%2Ftrail";
        waitFor(() -> AppComponent2.getBookmarkStore().findItemByUrl(search) != null);
        assertNotNull(AppComponent2.getBookmarkStore().findItemByUrl(search));
    }

    @Test
    public void dialogSavesBookmarkIntoNewFolder() throws InterruptedException {
        host.onMenuResult(7, 1 | 2);
        shadowOf(Looper.getMainLooper()).idle();
        BookmarkPagerFragment dialog = (BookmarkPagerFragment) host.getChildFragmentManager().findFragmentByTag("bookmark");
        assertNotNull(dialog);
        waitFor(() -> dialog.viewModel.getCurrentFolderLiveData().getValue() != null);

        // Creating the folder also makes it the dialog's current folder, which the next wait
        // checks.
        dialog.viewModel.createFolder("Reading");
        waitFor(() -> "Reading".equals(dialog.viewModel.getCurrentFolderLiveData().getValue().getTitle()));
        // Kept so the test can check that the bookmark was stored in this folder.
        String folderId = dialog.viewModel.getCurrentFolder().getId();

        BookmarkEditFragment page = null;
        for (Fragment child : dialog.getChildFragmentManager().getFragments()) {
            if (child instanceof BookmarkEditFragment) {
                page = (BookmarkEditFragment) child;
            }
        }
        assertNotNull(page);
        assertEquals("https://news.test/story", ((TextView) page.requireView().findViewById(R.id.id0040)).getText().toString());
        page.requireView().findViewById(R.id.id00cb).performClick();
        waitFor(() -> AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story") != null);
        assertEquals(folderId, AppComponent2.getBookmarkStore().findItemByUrl("https://news.test/story").getFolderId());

        host.onMenuResult(2, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        BookmarkFragment list = bookmarkList(shell);
        waitFor(() -> lists(list, "Reading"));
        assertTrue(lists(list, "Reading"));
        // At the root the list shows the folder but not the bookmark inside it.
        assertTrue(!lists(list, "https://news.test/story"));
        // Opening the folder reloads the view model's items with the folder's contents.
        list.bookmarkViewModel.openFolder(AppComponent2.getBookmarkStore().getFolder(folderId));
        waitFor(() -> lists(list, "https://news.test/story"));
        assertTrue(lists(list, "https://news.test/story"));
    }
}
