package app.bookmark;

import static mark.via.Waits.settle;

import static app.bookmark.BookmarkFlowTest.bookmarkList;
import static app.bookmark.BookmarkFlowTest.layout;
import static app.bookmark.BookmarkFlowTest.lists;
import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;

import app.bookmark.folder.FilePickerDialog;
import app.bookmark.folder.FolderEditFragment2;
import app.bookmark.list.BookmarkFragment;
import app.browser.ActionHost;
import app.browser.menu.BrowserMenuDialog;
import app.findbar.AddressFragment;
import inject.AppComponent2;
import mark.via.Shell;

/** The bookmark editor page, the bookmark picker, the address panel and the page's bookmark state. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkEditorTest {

    private Shell shell;
    private ActionHost host;
    /**
     * Taken from AppComponent2 when the test instance is created, so the test reads and writes the
     * same store that the browser's fragments use.
     */
    private final BookmarkStore store = AppComponent2.getBookmarkStore();

    @Before
    public void start() throws InterruptedException {
        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.presenter.openTab("https://news.test/story", true);
        // Setup is done only once the tab reports a URL, so no test starts before the page is
        // attached.
        waitFor(() -> host.currentUrl() != null);
    }

    /**
     * Writes a bookmark straight to the store under a random UUID, with the creation time in
     * seconds (milliseconds / 1000). An empty folderId puts it at the root. The item is returned
     * so tests can look it up again by id.
     */
    static BookmarkItem saveItem(BookmarkStore store, String title, String url, String folderId) {
        BookmarkItem item = new BookmarkItem();
        item.setId(UUID.randomUUID().toString());
        item.setTitle(title);
        item.setUrl(url);
        item.setFolderId(folderId);
        item.setCreatedAt(System.currentTimeMillis() / 1000);
        store.updateItem(item);
        return item;
    }

    private BookmarkFragment openList() throws InterruptedException {
        // Menu id 2 opens the library screen, which appears under the tag "TabsFragment".
        host.onMenuResult(2, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        BookmarkFragment list = bookmarkList(shell);
        assertNotNull(list);
        // lists() returns false while the items are still null, so the first load must finish
        // before tests wait on entries.
        waitFor(() -> list.bookmarkViewModel.getItems().getValue() != null);
        return list;
    }

    /**
     * Waits for the editor fragment, then for both its folder and its bookmark to be loaded. The
     * second idleFor below advances the clock, so save() calls made after this method returns are
     * not ignored.
     */
    private FolderEditFragment2 editor() throws InterruptedException {
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("FolderEditFragment2") != null);
        FolderEditFragment2 editor = (FolderEditFragment2) shell.getSupportFragmentManager().findFragmentByTag("FolderEditFragment2");
        assertNotNull(editor);
        waitFor(() -> editor.viewModel.getFolderLiveData().getValue() != null && editor.viewModel.getBookmarkLiveData().getValue() != null);
        // The editor ignores a save within 300 ms of the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return editor;
    }

    @Test
    public void editorPageCreatesThenEditsBookmarkShownInList() throws InterruptedException {
        BookmarkFragment list = openList();

        // "New bookmark" of the list's menu.
        list.openBookmarkEditor(null, list.bookmarkViewModel.getCurrentPath());
        FolderEditFragment2 editor = editor();
        editor.titleEditText.setText("Weather");
        editor.urlEditText.setText("https://weather.test/");
        editor.save();
        // Both the store and the list's view model are waited on, because the list refreshes
        // separately from the write.
        waitFor(() -> store.findItemByUrl("https://weather.test/") != null && lists(list, "https://weather.test/"));
        BookmarkItem saved = store.findItemByUrl("https://weather.test/");
        assertNotNull(saved);
        assertEquals("Weather", saved.getTitle());
        // The list's current path at the root is "", so the new bookmark is stored at the root.
        assertEquals("", saved.getFolderId());
        assertTrue(lists(list, "https://weather.test/"));

        // "Edit" of the bookmark's menu: the page shows it and saves the change in place.
        list.openBookmarkEditor(saved.getId(), saved.getFolderId());
        FolderEditFragment2 again = editor();
        assertEquals("Weather", again.titleEditText.getText().toString());
        assertEquals("https://weather.test/", again.urlEditText.getText().toString());
        again.titleEditText.setText("Forecast");
        again.save();
        waitFor(() -> "Forecast".equals(store.getItemById(saved.getId()).getTitle()));
        assertEquals("Forecast", store.getItemById(saved.getId()).getTitle());
        // A single item proves the edit replaced the bookmark instead of adding a second one.
        assertEquals(1, store.getAllItems().size());
    }

    @Test
    public void editorPageSavesTextThatIsNoAddressAsTheEngineSearch() throws InterruptedException {
        // A built-in engine (DuckDuckGo): its template is the engine's own, not a stored one.
        AppComponent2.getReaderSettings().setOpacity(-10);
        BookmarkFragment list = openList();
        list.openBookmarkEditor(null, list.bookmarkViewModel.getCurrentPath());
        FolderEditFragment2 editor = editor();
        editor.titleEditText.setText("Lake trail");
        editor.urlEditText.setText("lake.test/trail");
        editor.save();
        waitFor(() -> !store.getAllItems().isEmpty());
        // The typed text is URL-encoded into the engine's query, with "/" written as "%2F".
        assertEquals("https://duckduckgo.com/?q=lake.test%2Ftrail", store.getAllItems().get(0).getUrl());
    }

    @Test
    public void editorPageAddsFolderAndSavesBookmarkIntoIt() throws InterruptedException {
        BookmarkFragment list = openList();
        // "" opens the editor at the root folder.
        list.openBookmarkEditor(null, "");
        FolderEditFragment2 editor = editor();
        editor.titleEditText.setText("Recipe");
        editor.urlEditText.setText("https://recipe.test/");

        // The folder tree's "add folder" entry: the folder editor's result selects the new folder.
        editor.openFolderPicker();
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("FolderEditFragment") != null);
        app.bookmark.folder.FolderEditFragment folders = (app.bookmark.folder.FolderEditFragment) shell.getSupportFragmentManager().findFragmentByTag("FolderEditFragment");
        waitFor(() -> folders.viewModel.getParentFolderLiveData().getValue() != null);
        folders.nameEdit.setText("Kitchen");
        folders.saveFolder();
        // The editor must be resumed again after the folder page closes, and its folder must be
        // the new one.
        waitFor(() -> "Kitchen".equals(editor.viewModel.getFolder().getTitle()) && editor.isResumed());
        assertEquals("Kitchen", editor.headerText.getText().toString());
        // The clock is advanced again before saving, just as editor() does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        editor.save();
        waitFor(() -> store.findItemByUrl("https://recipe.test/") != null);
        BookmarkFolder kitchen = store.findFolderByTitle("Kitchen");
        assertNotNull(kitchen);
        // The bookmark is stored under the new folder's id, not at the root where the editor
        // opened.
        assertEquals(kitchen.getId(), store.findItemByUrl("https://recipe.test/").getFolderId());
        waitFor(() -> lists(list, "Kitchen"));
        assertTrue(lists(list, "Kitchen"));
    }

    @Test
    public void editorPageRefusesEmptyTitleOrAddress() throws InterruptedException {
        BookmarkFragment list = openList();
        list.openBookmarkEditor(null, list.bookmarkViewModel.getCurrentPath());
        FolderEditFragment2 editor = editor();
        editor.titleEditText.setText("");
        editor.urlEditText.setText("https://untitled.test/");
        editor.save();
        editor.titleEditText.setText("No address");
        // Whitespace-only text counts as an empty address.
        editor.urlEditText.setText("   ");
        editor.save();
        settle();
        assertTrue(store.getAllItems().isEmpty());
        // After both refused saves the page stays open, and nothing reaches the store.
        assertTrue(editor.isAdded());
    }

    @Test
    public void pickerGoesUpAndClosedWithoutChoiceLoadsNothing() throws InterruptedException {
        // The empty second argument puts the new folder at the root.
        BookmarkFolder folder = BookmarkFolder.createWithId(UUID.randomUUID().toString(), "");
        folder.setTitle("Daily");
        store.updateFolder(folder);
        saveItem(store, "Root page", "https://root.test/", "");

        // The internal route opens the folder picker in the host's child fragments under the tag
        // "bookmarks".
        host.presenter.routeInternal("v://bookmarks/?folder=" + folder.getId());
        shadowOf(Looper.getMainLooper()).idle();
        FilePickerDialog picker = (FilePickerDialog) host.getChildFragmentManager().findFragmentByTag("bookmarks");
        // Only "..": the folder is empty.
        waitFor(() -> picker.adapter.getItemCount() == 1);
        assertEquals("..", picker.adapter.getItem(0).getName());
        // The picker's RecyclerView needs layout before a row's view holder exists to be clicked.
        layout(picker.requireView());
        // Row 0 is "..", which moves the picker to the parent folder, here the root.
        picker.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The root: the folder, then the root's bookmark.
        waitFor(() -> picker.adapter.getItemCount() == 2);
        assertEquals(2, picker.adapter.getItemCount());
        assertEquals("Daily", picker.adapter.getItem(0).getName());
        assertEquals("Root page", picker.adapter.getItem(1).getName());

        picker.dismiss();
        settle();
        // Closing the picker without picking a row leaves the tab on its first page.
        assertEquals("https://news.test/story", host.currentUrl());
    }

    @Test
    public void folderLinkOpensPickerWhoseBookmarkLoadsInTheTab() throws InterruptedException {
        BookmarkFolder folder = BookmarkFolder.createWithId(UUID.randomUUID().toString(), "");
        folder.setTitle("Daily");
        store.updateFolder(folder);
        saveItem(store, "Paper", "https://paper.test/", folder.getId());
        saveItem(store, "Elsewhere", "https://elsewhere.test/", "");
        int tabs = host.presenter.tabManager.getTabCount();

        // The folderName parameter becomes the picker's title, as asserted below.
        host.presenter.loadUrl("v://bookmarks/?folder=" + folder.getId() + "&folderName=Daily");
        shadowOf(Looper.getMainLooper()).idle();
        FilePickerDialog picker = (FilePickerDialog) host.getChildFragmentManager().findFragmentByTag("bookmarks");
        assertNotNull(picker);
        // "..", then the folder's one bookmark; the root's bookmark is not shown.
        waitFor(() -> picker.adapter.getItemCount() == 2);
        assertEquals(2, picker.adapter.getItemCount());
        assertEquals("Daily", picker.titleView.getText().toString());
        layout(picker.requireView());
        // Row 1 is the folder's "Paper" bookmark, since row 0 is "..".
        picker.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> "https://paper.test/".equals(host.currentUrl()));
        assertEquals("https://paper.test/", host.currentUrl());
        // The bookmark loads in the current tab; no tab is added.
        assertEquals(tabs, host.presenter.tabManager.getTabCount());
    }

    @Test
    public void closingAddressPanelSavesNoBookmark() throws InterruptedException {
        // A long click on the toolbar title opens the address panel under the tag "panel".
        host.onAddressBarLongClick(host.getView().findViewById(app.tabs5.SecureToolbar.titleId));
        assertTrue(host.getChildFragmentManager().findFragmentByTag("panel") instanceof AddressFragment);
        host.onClose();
        // Closing, reopening and reloading all leave the store without a bookmark for the page.
        host.showPanel(AddressFragment.class, null);
        host.onReload();
        settle();
        assertNull(store.findItemByUrl("https://news.test/story"));

        // Its bookmark button still saves the page.
        AddressFragment panel = (AddressFragment) host.showPanel(AddressFragment.class, null);
        // Of the panel's controls, only this button saves the page as a bookmark.
        panel.requireView().findViewById(mark.viz.gp.R.id.id00c6).performClick();
        waitFor(() -> store.findItemByUrl("https://news.test/story") != null);
        assertNotNull(store.findItemByUrl("https://news.test/story"));
    }

    /** Whether the browser menu, opened now, shows its bookmark item (id 7) as checked. */
    private boolean starred() {
        // The panel is closed first so the menu can be shown.
        host.closePanel();
        host.showMenu();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserMenuDialog menu = (BrowserMenuDialog) host.getChildFragmentManager().findFragmentByTag("menu");
        boolean checked = menu.findItemById(7).isChecked();
        // The menu is removed at once with commitNow, so the next call finds a freshly built menu
        // under "menu" with the current check state.
        host.getChildFragmentManager().beginTransaction().remove(menu).commitNow();
        return checked;
    }

    @Test
    public void menuStarFollowsPageAndListDeleteRemovesBookmark() throws InterruptedException {
        BookmarkItem other = saveItem(store, "Other", "https://other.test/", "");
        // The unrelated saved bookmark does not mark the current page as starred.
        assertTrue(!starred());
        // Menu id 7 with flags 1 saves the page directly, with no dialog.
        host.onMenuResult(7, 1);
        waitFor(() -> store.findItemByUrl("https://news.test/story") != null);
        assertTrue(starred());

        // The item menu's "delete" on the list removes that bookmark only.
        BookmarkFragment list = openList();
        waitFor(() -> lists(list, "https://news.test/story"));
        // Deletes by the page's id, which the view model passes on to the store.
        list.bookmarkViewModel.deleteBookmark(store.findItemByUrl("https://news.test/story").getId());
        waitFor(() -> !lists(list, "https://news.test/story"));
        assertNull(store.findItemByUrl("https://news.test/story"));
        assertNotNull(store.getItemById(other.getId()));
        assertTrue(lists(list, "https://other.test/"));
        // With its bookmark gone, the page's menu item is unchecked again.
        assertTrue(!starred());
    }
}
