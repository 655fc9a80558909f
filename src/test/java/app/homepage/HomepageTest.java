/*
 * Starts the browser activity with the agreement state set and checks the home page that the
 * presenter produces as a local file. It covers favorites saved from the browser's menu form, a
 * change made in the home designer, and a bookmark folder tile whose link opens a bookmark picker.
 * Both read helpers call getHomeUrl before reading from disk, so the files they read are the ones
 * that call produced. saveFavorite waits on the history store as well as the form, because the
 * tests count saved favorites there.
 */
package app.homepage;

import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.bookmark.folder.FilePickerDialog;
import app.bookmark.list.BookmarkFragment;
import app.browser.ActionHost;
import app.favorite.BookmarkFormFragment;
import app.homepage.style.ButtonLayout;
import app.ui.itemlist.ListItem;
import app.ui.settings.SettingsFragment2;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** Favorites added and edited from the browser, and the designer's choices, show on the generated home page. */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

    private Shell shell;
    private ActionHost host;

    @Before
    public void start() throws InterruptedException {
        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    private String homePage() throws Exception {
        String url = host.presenter.getHomeUrl(shell);
        assertTrue(url, url.startsWith("file://"));
        return new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The return value is ignored; the call is made only for its effect on homepage.css in the
     * files folder.
     */
    private String homeCss() throws Exception {
        host.presenter.getHomeUrl(shell);
        return new String(Files.readAllBytes(new File(shell.getFilesDir(), "homepage.css").toPath()), StandardCharsets.UTF_8);
    }

    /** Menu item 40 on the current page, the form's title set and saved. */
    private void saveFavorite(String pageUrl, String title) throws InterruptedException {
        // Opens the page in a tab and waits until it is current, so menu 40 opens the favorite
        // form for that page.
        host.presenter.openTab(pageUrl, true);
        waitFor(() -> pageUrl.equals(host.currentUrl()));
        host.onMenuResult(40, 1);
        shadowOf(Looper.getMainLooper()).idle();
        BookmarkFormFragment form = (BookmarkFormFragment) host.getChildFragmentManager().findFragmentByTag("favorite");
        assertNotNull(form);
        // The form is filled in asynchronously, so this waits until it holds a bookmark and this
        // page's URL before setting the title.
        waitFor(() -> form.bookmark != null && pageUrl.equals(form.urlInput.getText().toString()));
        form.titleInput.setText(title);
        form.requireView().findViewById(R.id.id00cb).performClick();
        waitFor(() -> form.isRemoving() || form.getDialog() == null);
        // The save counts as done once the history store, keyed by page URL, holds the new title.
        waitFor(() -> {
            app.data.model.HistoryItem item = AppComponent2.getHistoryStore().findByKey(pageUrl);
            return item != null && title.equals(item.getTitle());
        });
    }

    @Test
    public void favoriteAddedAndEditedShowsOnHomePage() throws Exception {
        saveFavorite("https://fav.test/one", "First pick");
        saveFavorite("https://fav.test/two", "Second pick");
        String page = homePage();
        assertTrue(page, page.contains("fav.test/one") && page.contains("First pick"));
        // The favorites appear on the page in the order they were added.
        assertTrue(page.indexOf("First pick") < page.indexOf("Second pick"));

        // Opened again on the same page, the form edits that favorite instead of adding one.
        saveFavorite("https://fav.test/one", "Renamed pick");
        page = homePage();
        assertTrue(page.contains("Renamed pick"));
        assertFalse(page.contains("First pick"));
        // Three saves leave two stored entries.
        assertEquals(2, AppComponent2.getHistoryStore().getAllSorted().size());
    }

    @Test
    public void designerChangeChangesHomePage() throws Exception {
        String before = homeCss();
        // The .box rule from its selector up to, but not including, its closing brace, kept to
        // show later that the old rule is gone.
        String oldBox = before.substring(before.indexOf(".box {"), before.indexOf("}", before.indexOf(".box {")));
        assertFalse(oldBox.contains("width: 97px"));

        // Menu 10 opens settings, and item 8 there opens the home designer.
        host.onMenuResult(10, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("SettingsFragment2") != null);
        SettingsFragment2 settings = (SettingsFragment2) shell.getSupportFragmentManager().findFragmentByTag("SettingsFragment2");
        settings.openItem(new ListItem(8, "home"));
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        HomeFragment designer = (HomeFragment) shell.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        assertNotNull(designer.viewModel);

        // A ButtonLayout built from the current favorite design with its width set to 97 is
        // applied through the view model. The CSS must then change and contain width: 97px.
        ButtonLayout favorites = new ButtonLayout(designer.viewModel.getFavoriteDesign().getValue());
        favorites.setWidth(97);
        designer.viewModel.applyFavoriteDesign(favorites);
        String after = homeCss();
        assertNotEquals(before, after);
        assertTrue(after, after.contains("width: 97px"));
        assertFalse(after, after.contains(oldBox));
    }

    /** A tap on a link of the page, as the WebView asks its client about it. */
    private static boolean tap(WebView view, String url) {
        // A main-frame GET with a gesture, as for a tap. A true result from
        // shouldOverrideUrlLoading means the client handled the URL itself and the view does not
        // load it.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void folderTileOnHomePageOpensItsBookmarksInThePicker() throws Exception {
        BookmarkStore store = AppComponent2.getBookmarkStore();
        // The ampersand in the title checks that the page escapes it as &amp; and that the link is
        // unescaped before use.
        BookmarkFolder folder = BookmarkFolder.createWithId(UUID.randomUUID().toString(), "Reading & more");
        store.updateFolder(folder);
        BookmarkItem item = new BookmarkItem();
        item.setId(UUID.randomUUID().toString());
        item.setTitle("Long read");
        item.setUrl("https://read.test/long");
        item.setFolderId(folder.getId());
        store.updateItem(item);

        // The folder's menu in the bookmark list: "add to home".
        host.onMenuResult(2, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("TabsFragment") != null);
        BookmarkFragment list = app.bookmark.BookmarkFlowTest.bookmarkList(shell);
        waitFor(() -> list.bookmarkViewModel.getItems().getValue() != null);
        // onFolderMenuSelected is private, so it is found by reflection and called with menu
        // position 3, null views and id 0. The parameter types must match its declaration exactly,
        // or the lookup throws.
        java.lang.reflect.Method menu = BookmarkFragment.class.getDeclaredMethod("onFolderMenuSelected",
                BookmarkFolder.class, android.widget.AdapterView.class, View.class, int.class, long.class);
        menu.setAccessible(true);
        menu.invoke(list, folder, null, null, 3, 0L);
        // Returns to the browser before the page is read.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();

        // The tile's link on the generated page, tapped in the tab showing the page.
        String page = homePage();
        // Finds the tile's anchor by its escaped title and captures its href.
        Matcher tile = Pattern.compile("<a href=\"([^\"]*)\" title=\"Reading &amp; more\"").matcher(page);
        assertTrue(page, tile.find());
        // Attribute values on the page escape & as &amp;, so the href is unescaped to get the real
        // link, e.g. a=1&amp;b=2 becomes a=1&b=2.
        String link = tile.group(1).replace("&amp;", "&");
        assertTrue(link, link.startsWith("v://bookmarks/?folder=" + folder.getId()));
        // Loads the home page in the current tab so the tap happens on the view that shows it.
        host.presenter.loadUrl(host.presenter.getHomeUrl(shell));
        WebView view = host.presenter.currentWebView();
        assertNotNull(view);
        assertTrue("the page does not load it", tap(view, link));
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("bookmarks") != null);
        FilePickerDialog picker = (FilePickerDialog) host.getChildFragmentManager().findFragmentByTag("bookmarks");
        assertNotNull(picker);
        // Waits until both rows are in the adapter before the title is checked.
        waitFor(() -> picker.adapter.getItemCount() == 2);
        assertEquals("Reading & more", picker.titleView.getText().toString());
        assertEquals(2, picker.adapter.getItemCount()); // ".." and the bookmark

        // The bookmark chosen loads in the tab.
        RecyclerView rows = picker.recyclerView;
        // Rows exist as child views only after layout.
        app.bookmark.BookmarkFlowTest.layout(rows);
        // Clicks the row whose action text is the bookmark's title, checking every laid-out row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((android.widget.TextView) rows.getChildAt(i).findViewById(app.ui.list.ViewFactory.ACTION_ID)).getText().toString().equals("Long read")) {
                rows.getChildAt(i).performClick();
            }
        }
        // Choosing the bookmark loads its URL in the current tab.
        waitFor(() -> "https://read.test/long".equals(host.currentUrl()));
        assertEquals("https://read.test/long", host.currentUrl());
    }
}
