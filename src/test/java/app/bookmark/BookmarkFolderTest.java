/*
 * Drives the bookmark list through the real Shell activity under Robolectric. Setup opens the list
 * through a host menu result. The tests then act through the list fragment, its view model, and
 * the folder editor and picker fragments. They check results both on screen, through lists, and in
 * the BookmarkStore field. One test creates, fills, nests and deletes folders. The others export
 * the store to an HTML file and import it back, comparing the sorted text rendering from tree, or
 * import a hand-written file.
 */
package app.bookmark;

import static app.bookmark.BookmarkFlowTest.bookmarkList;
import static app.bookmark.BookmarkFlowTest.lists;
import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import app.bookmark.folder.BookmarkFolderFragment;
import app.bookmark.folder.FolderEditFragment;
import app.bookmark.list.BookmarkEntry;
import app.bookmark.list.BookmarkFragment;
import app.browser.ActionHost;
import inject.AppComponent2;
import mark.via.Shell;

/** Folders made, filled, moved into and deleted from the bookmark list; its HTML export read back. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFolderTest {

    private Shell shell;
    private ActionHost host;
    private BookmarkFragment list;
    /**
     * Taken when the test object is built, before start runs; every assertion reads this store, so
     * the tests expect list and editor actions to show up in it.
     */
    private final BookmarkStore store = AppComponent2.getBookmarkStore();

    @Before
    public void start() throws InterruptedException {
        // Set before the activity is built, so the value is already in place when Shell starts.
        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Runs the fragment work that setup posted, so the browser fragment can be found by its
        // tag on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        // After this menu result the test waits for TabsFragment, and only then looks up the
        // bookmark list inside it.
        host.onMenuResult(2, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        list = bookmarkList(shell);
        assertNotNull(list);
        // The items LiveData stays null until the first load; positionOf and lists read its value
        // directly, so nothing may run before it is set.
        waitFor(() -> list.bookmarkViewModel.getItems().getValue() != null);
    }

    /** The folder editor, opened from the list, saves a folder named name under parentId. */
    private BookmarkFolder createFolder(String name, String parentId) throws InterruptedException {
        list.openFolderEditor(null, parentId);
        // The editor is added asynchronously, so its tag is awaited before the cast below.
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("FolderEditFragment") != null);
        FolderEditFragment editor = (FolderEditFragment) shell.getSupportFragmentManager().findFragmentByTag("FolderEditFragment");
        // The name is typed and saved only once the editor has loaded its parent folder.
        waitFor(() -> editor.viewModel.getParentFolderLiveData().getValue() != null);
        editor.nameEdit.setText(name);
        editor.saveFolder();
        // The editor leaving the fragment manager is taken as the save having finished, before the
        // store is searched.
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("FolderEditFragment") == null);
        // Only direct children of parentId are searched, by exact title; with two same-named
        // siblings the first one the store returns wins, and null means no match.
        for (BookmarkFolder folder : store.getSubfolders(parentId)) {
            if (name.equals(folder.getTitle())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Returns the index of the bookmark row for url in the list's current items, or -1; isFolder
     * is checked first so getItem is only read on bookmark rows.
     */
    private int positionOf(String url) {
        List<BookmarkEntry> entries = list.bookmarkViewModel.getItems().getValue();
        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).isFolder() && url.equals(entries.get(i).getItem().getUrl())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void folderCreateMoveDelete() throws InterruptedException {
        // An empty parent id puts the folder at top level; tree treats an empty or null id the
        // same way.
        BookmarkFolder work = createFolder("Work", "");
        assertNotNull(work);
        waitFor(() -> lists(list, "Work"));
        assertTrue(lists(list, "Work"));

        host.presenter.openTab("https://docs.test/plan", true);
        waitFor(() -> host.currentUrl() != null);
        // The effect of this menu result is awaited below: a stored bookmark for the page just
        // opened.
        host.onMenuResult(7, 1);
        waitFor(() -> store.findItemByUrl("https://docs.test/plan") != null);
        // The bookmark was added from the browser, so the list reloads before the row can be found
        // and selected by position.
        list.bookmarkViewModel.refresh();
        waitFor(() -> lists(list, "https://docs.test/plan"));

        // Select the bookmark, pick "Work" in the move-to-folder picker.
        list.selectionTracker.setSelectionMode(true);
        // If the row were not yet listed, positionOf would give -1 here; the wait above prevents
        // that.
        list.selectionTracker.setSelected(positionOf("https://docs.test/plan"), true);
        list.showFolderPicker();
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("BookmarkFolderFragment") != null);
        BookmarkFolderFragment picker = (BookmarkFolderFragment) shell.getSupportFragmentManager().findFragmentByTag("BookmarkFolderFragment");
        waitFor(() -> picker.viewModel.getFolders().getValue() != null);
        // The picker's choice is set on its view model directly, and returnResult hands it back to
        // the list, which moves the selected bookmark.
        picker.viewModel.setSelectedId(work.getId());
        picker.returnResult();
        // The move finishes asynchronously, so the test waits on the stored folder id rather than
        // on the UI.
        waitFor(() -> work.getId().equals(store.findItemByUrl("https://docs.test/plan").getFolderId()));
        assertEquals(work.getId(), store.findItemByUrl("https://docs.test/plan").getFolderId());
        // The list still shows the top level, so the moved bookmark drops out of it.
        waitFor(() -> !lists(list, "https://docs.test/plan"));
        assertFalse(lists(list, "https://docs.test/plan"));

        // A nested folder, then deleting "Work" takes the subtree and its bookmarks.
        list.bookmarkViewModel.openFolder(work);
        // Inside Work the moved bookmark is listed again.
        waitFor(() -> lists(list, "https://docs.test/plan"));
        // createFolder looks for the new folder among Work's subfolders, so a folder saved
        // anywhere else would come back null.
        BookmarkFolder inner = createFolder("Inner", work.getId());
        assertNotNull(inner);
        assertEquals(work.getId(), inner.getParentFolderId());

        // A null folder takes the list back to the top level, where Work is listed.
        list.bookmarkViewModel.openFolder(null);
        waitFor(() -> lists(list, "Work"));
        list.bookmarkViewModel.deleteFolder(work.getId());
        // The store and the list update separately, so both are waited on together.
        waitFor(() -> store.getFolder(work.getId()) == null && !lists(list, "Work"));
        assertFalse(lists(list, "Work"));
        assertNull(store.getFolder(work.getId()));
        assertNull(store.getFolder(inner.getId()));
        assertNull(store.findItemByUrl("https://docs.test/plan"));
    }

    private static String tree(BookmarkStore store) {
        TreeSet<String> lines = new TreeSet<>();
        for (BookmarkItem item : store.getAllItems()) {
            StringBuilder path = new StringBuilder();
            String id = item.getFolderId();
            // Each loop prepends the current folder's title and climbs to its parent. A null or
            // empty id ends the walk at the top level; for Town the walk adds "Local/" and then
            // "News & <Daily>/".
            while (id != null && !id.isEmpty()) {
                BookmarkFolder folder = store.getFolder(id);
                path.insert(0, folder.getTitle() + "/");
                id = folder.getParentFolderId();
            }
            lines.add(path + item.getTitle() + " " + item.getUrl());
        }
        for (BookmarkFolder folder : store.getAllFolders()) {
            // Folders are named by their own and their parent's titles; an empty parent title
            // marks a top-level folder.
            lines.add("folder " + folder.getTitle() + " in " + (folder.getParentFolderId() == null || folder.getParentFolderId().isEmpty()
                    ? "" : store.getFolder(folder.getParentFolderId()).getTitle()));
        }
        return String.join("\n", lines);
    }

    @Test
    public void htmlExportThenImportGivesTheSameTree() throws Exception {
        // The ampersand and angle brackets in the name, the quotes in a title and the & in a URL
        // all have to pass through the HTML export and come back unchanged.
        BookmarkFolder news = createFolder("News & <Daily>", "");
        BookmarkFolder local = createFolder("Local", news.getId());
        // Seconds since the epoch, used for both the created and the updated time.
        long now = System.currentTimeMillis() / 1000;
        // Each row holds a title, a URL and a folder id; the empty id puts "Top" at top level.
        String[][] rows = {{"Top", "https://top.test/?a=1&b=2", ""}, {"Paper \"one\"", "https://paper.test/", news.getId()},
                {"Town", "https://town.test/", local.getId()}};
        for (String[] row : rows) {
            BookmarkItem item = new BookmarkItem();
            item.setId(java.util.UUID.randomUUID().toString());
            item.setTitle(row[0]);
            item.setUrl(row[1]);
            item.setFolderId(row[2]);
            item.setCreatedAt(now);
            item.setUpdatedAt(now);
            store.updateItem(item);
        }
        String before = tree(store);

        File file = new File(shell.getCacheDir(), "bookmarks.html");
        list.onExportFileChosen(Uri.fromFile(file), "bookmarks.html");
        // Completion of the export is signalled by its message becoming non-null.
        waitFor(() -> list.bookmarkViewModel.getExportMessage().getValue() != null);
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>"));

        // Top-level folders are deleted, then the store is reset; the empty tree asserted below
        // proves the import starts from nothing.
        List<String> ids = new ArrayList<>();
        for (BookmarkFolder folder : store.getSubfolders("")) ids.add(folder.getId());
        store.deleteFolders(ids.toArray(new String[0]));
        store.reset();
        assertEquals("", tree(store));

        list.bookmarkViewModel.importBookmarks(new FileInputStream(file));
        waitFor(() -> list.bookmarkViewModel.getImportResult().getValue() != null);
        // Five is the two folders plus the three bookmarks.
        assertEquals(Integer.valueOf(5), list.bookmarkViewModel.getImportResult().getValue());
        assertEquals(before, tree(store));

        // Imported again over the same tree: folders are merged, not doubled, and each item
        // replaces the one with its address (three rows written).
        list.bookmarkViewModel.importBookmarks(new FileInputStream(file));
        // The result still holds 5 from the first import, so waiting for non-null would pass at
        // once; the wait is for exactly 3 instead.
        waitFor(() -> Integer.valueOf(3).equals(list.bookmarkViewModel.getImportResult().getValue()));
        assertEquals(Integer.valueOf(3), list.bookmarkViewModel.getImportResult().getValue());
        // Folders with matching titles are merged, so there are still only News & <Daily> and
        // Local.
        assertEquals(2, store.getAllFolders().size());
        assertEquals(before, tree(store));
    }

    @Test
    public void htmlImportReadsBookmarksAfterATagWrappedAfterItsName() throws Exception {
        File file = new File(shell.getCacheDir(), "wrapped.html");
        // The META tag's name is followed by a line break before its attributes; the one bookmark
        // comes after it.
        Files.write(file.toPath(), ("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
                + "<META\nHTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<DL><p>\n"
                + "<DT><A HREF=\"https://after.test/\" ADD_DATE=\"1\">After</A>\n</DL><p>\n")
                .getBytes(StandardCharsets.UTF_8));

        list.bookmarkViewModel.importBookmarks(new FileInputStream(file));
        waitFor(() -> list.bookmarkViewModel.getImportResult().getValue() != null);
        assertEquals(Integer.valueOf(1), list.bookmarkViewModel.getImportResult().getValue());
        List<String> urls = new ArrayList<>();
        for (BookmarkItem item : store.getAllItems()) urls.add(item.getUrl());
        assertTrue(urls.toString(), urls.contains("https://after.test/"));
    }
}
