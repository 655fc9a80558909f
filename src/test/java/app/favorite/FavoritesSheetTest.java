/*
 * Drives the browser shell under Robolectric to check the favorites sheet against the history
 * store that it edits. Before each test, start builds the Shell activity, finds the browser
 * fragment by its tag and inserts three history items, so every test begins with the stored order
 * one, two, three. openSheet loads the home page and replays the web view client's start and
 * finish callbacks. It then sets a link hit-test result and waits for the grid fragment inside the
 * sheet to hold all three items. The tests act on that grid and compare its items with
 * storedTitles, which reads the store's sorted list.
 */
package app.favorite;

import static app.bookmark.BookmarkFlowTest.layout;
import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.browser.ActionHost;
import app.data.model.HistoryItem;
import app.history.HistoryStore;
import app.util2.IconCache;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The favorites sheet, opened by a long press on the home page: reorder, delete with undo, edit. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSheetTest {

    /**
     * Built fresh for each test by start; every helper and test reaches the fragments and
     * resources through it.
     */
    private Shell shell;
    /**
     * The browser fragment, looked up by its tag and cast; its presenter loads pages and reports
     * the current URL.
     */
    private ActionHost host;
    /**
     * The history store behind the favorites; start fills it with three items, which later
     * assertions count and order.
     */
    private HistoryStore store;

    @Before
    public void start() throws InterruptedException {
        // This runs before buildActivity, so the activity's setup already sees the value 1.
        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Idling runs the work that setup posted, such as fragment transactions, so
        // findFragmentByTag can find the browser fragment.
        shadowOf(Looper.getMainLooper()).idle();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        store = AppComponent2.getHistoryStore();
        // Insertion order matters: exact-order assertions later expect "[Fav one, Fav two, Fav
        // three]" before any change.
        for (String name : new String[]{"one", "two", "three"}) {
            store.insert(new HistoryItem("https://fav.test/" + name, "Fav " + name));
        }
    }

    /**
     * Builds a list of titles in getAllSorted order; tests use it both to check membership and to
     * compare exact order as a string.
     */
    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (HistoryItem item : store.getAllSorted()) titles.add(item.getTitle());
        return titles;
    }

    /** The home page in the current tab, loaded as the web view reports it, then long pressed on a tile. */
    private ItemGridFragment openSheet() throws InterruptedException {
        String home = host.presenter.getHomeUrl(shell);
        host.presenter.loadUrl(home);
        // loadUrl may finish later, so this polls until the presenter reports the home URL as
        // current.
        waitFor(() -> home.equals(host.currentUrl()));
        WebView view = host.currentItem().getCurrentWebView();
        // Robolectric's web view does not run a real page load, so the client's start and finish
        // callbacks are called by hand in that order to mark the home page as loaded.
        view.getWebViewClient().onPageStarted(view, home, null);
        view.getWebViewClient().onPageFinished(view, home);
        // A long press acts on whatever the hit test reports, so the test feeds it an anchor
        // pointing at a stored favorite.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://fav.test/one"));
        // The presenter must accept the long press here; idling then commits the sheet transaction
        // before the lookup by the tag "favorites".
        assertTrue(host.presenter.isLongClickEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        PagerFragment sheet = (PagerFragment) shell.getSupportFragmentManager().findFragmentByTag("favorites");
        assertNotNull("long press on the home page opens the favorites sheet", sheet);
        // Lays out the whole window so that the sheet's views get sizes and its pager creates the
        // child fragments.
        layout(shell.getWindow().getDecorView());
        // A one-element array lets the lambda store its result, because locals captured by a
        // lambda must be effectively final.
        ItemGridFragment[] grid = new ItemGridFragment[1];
        // Polls because the grid fragment and its items load after the sheet appears; if several
        // grid fragments exist, the last one in the list wins.
        waitFor(() -> {
            for (Fragment f : sheet.getChildFragmentManager().getFragments()) {
                if (f instanceof ItemGridFragment) grid[0] = (ItemGridFragment) f;
            }
            return grid[0] != null && grid[0].items.size() == 3;
        });
        assertNotNull(grid[0]);
        assertEquals(3, grid[0].items.size());
        // A second layout after the items arrive makes the RecyclerView bind holders, so
        // findViewHolderForAdapterPosition returns non-null for positions 0 to 2.
        layout(shell.getWindow().getDecorView());
        return grid[0];
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string
     * exactly, or null when none matches; contentEquals compares characters, so spanned text also
     * matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A stored icon shows on its tiles, and the icon file is closed once it is read. */
    @Test
    public void storedIconShowsAndItsFileIsClosed() throws Exception {
        // icons are kept per host, so the three favorites share this one
        File icon = new File(IconCache.getIconPath(IconCache.getIconDirectory(shell), "https://fav.test/"));
        // The icon directory may not exist yet in a fresh test sandbox, so it is created before
        // the file is written.
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // Writes a real 8 by 8 PNG so that the grid has an icon it can decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ItemGridFragment grid = openSheet();
        RecyclerView.ViewHolder holder = grid.recyclerView.findViewHolderForAdapterPosition(0);
        // A BitmapDrawable background on view id00cf of the first tile shows that the stored file
        // was decoded and used.
        assertTrue(holder.itemView.findViewById(R.id.id00cf).getBackground() instanceof BitmapDrawable);

        // Counts the process's open descriptors, listed under /proc/self/fd, whose canonical
        // target is the icon file; a count of zero means the reading stream was closed.
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (fd.getCanonicalFile().equals(icon.getCanonicalFile())) open++;
            } catch (IOException closedMeanwhile) {
                // a descriptor closed while the list was read
            }
        }
        assertEquals(0, open);
    }

    @Test
    public void badgeDeletesFavoriteAndUndoBringsItBack() throws Exception {
        ItemGridFragment grid = openSheet();
        RecyclerView.ViewHolder holder = grid.recyclerView.findViewHolderForAdapterPosition(0);
        assertNotNull(holder);
        // Clicking view id0063 on the first tile must remove "Fav one" from both the grid and the
        // store, leaving two items.
        holder.itemView.findViewById(R.id.id0063).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.items.size());
        assertEquals(2, store.getAllSorted().size());
        assertTrue(storedTitles().toString(), !storedTitles().contains("Fav one"));

        // The undo action is found by its text anywhere under the content root, since it is not
        // part of the sheet's own views.
        TextView undo = findText(shell.findViewById(android.R.id.content), shell.getString(R.string.str03c7));
        assertNotNull("undo offered", undo);
        // Undo must put the item back in both places: three grid items, with "Fav one" stored
        // again.
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.items.size());
        assertTrue(storedTitles().toString(), storedTitles().contains("Fav one"));
    }

    @Test
    public void undoAfterAnotherDeleteBringsTheFavoriteBackAtTheEnd() throws Exception {
        ItemGridFragment grid = openSheet();
        // Worked order: [one, two, three], then deleting position 2 leaves [one, two], and
        // deleting position 1 below leaves [one].
        grid.deleteItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        TextView undo = findText(shell.findViewById(android.R.id.content), shell.getString(R.string.str03c7));
        assertNotNull("undo offered", undo);
        // The first undo view is still held, so its later click tests undo after a second delete
        // has happened.
        grid.deleteItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.items.size());

        // Undoing the first delete appends the item at the end, so [one] becomes [one, three],
        // with "Fav three" at position 1 rather than its old position 2.
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.items.size());
        assertEquals("Fav three", grid.items.get(1).getTitle());
        assertTrue(storedTitles().toString(), storedTitles().contains("Fav three"));
    }

    @Test
    public void dragReordersStoredFavorites() throws Exception {
        ItemGridFragment grid = openSheet();
        ItemTouchHelper helper = null;
        // ItemTouchHelper registers itself as an item decoration when it is attached, so scanning
        // the decorations finds it; if several match, the last one is kept.
        for (int i = 0; i < grid.recyclerView.getItemDecorationCount(); i++) {
            if (grid.recyclerView.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) grid.recyclerView.getItemDecorationAt(i);
        }
        assertNotNull(helper);
        // The helper's callback is private and has no getter, so reflection reads the mCallback
        // field.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView.ViewHolder first = grid.recyclerView.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder last = grid.recyclerView.findViewHolderForAdapterPosition(2);
        // What the helper calls for a drag of the first tile onto the last.
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(grid.recyclerView, first, last);
        // Reports a move from position 0 to position 2; the two trailing zeros are the x and y
        // arguments.
        callback.onMoved(grid.recyclerView, first, 0, last, 2, 0, 0);
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        // The store updates after the drag ends, so this waits until "Fav one" is third: [two,
        // three, one].
        waitFor(() -> "Fav one".equals(storedTitles().get(2)));
        assertEquals("[Fav two, Fav three, Fav one]", storedTitles().toString());
        assertEquals("Fav one", grid.items.get(2).getTitle());
    }

    /** A drag from a tile that the store no longer holds changes nothing and does not fail. */
    @Test
    public void moveFromPastTheStoredFavoritesKeepsTheirOrder() {
        // Index 3 is one past the last of the three stored entries; the call must return without
        // an exception and leave the order unchanged.
        store.moveEntry(3, 0);
        assertEquals("[Fav one, Fav two, Fav three]", storedTitles().toString());
    }

    @Test
    public void closingTheSheetRegeneratesTheShownHomePage() throws Exception {
        ItemGridFragment grid = openSheet();
        // Removes "Fav two", the item at position 1, before the sheet is closed.
        grid.deleteItem(1);
        // The sheet sits on the back stack, so popping it immediately closes it; after the idle,
        // no fragment tagged "favorites" remains.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("favorites"));
        // The current URL points at a generated file; dropping its first seven characters gives
        // the path, which is read as UTF-8 to check the regenerated links.
        String page = new String(java.nio.file.Files.readAllBytes(new java.io.File(host.currentUrl().substring(7)).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(!page.contains("fav.test/two"));
        assertTrue(page.contains("fav.test/one"));
    }

    @Test
    public void tileTapEditsFavoriteInPlace() throws Exception {
        ItemGridFragment grid = openSheet();
        // Clicking the second tile ("Fav two") switches the sheet's pager to page 1, where the
        // edit fragment lives.
        grid.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PagerFragment sheet = (PagerFragment) grid.getParentFragment();
        assertEquals(1, sheet.pager.getCurrentItem());
        BookmarkEditFragment edit = null;
        for (Fragment f : sheet.getChildFragmentManager().getFragments()) {
            if (f instanceof BookmarkEditFragment) edit = (BookmarkEditFragment) f;
        }
        assertNotNull(edit);
        assertEquals("Fav two", edit.titleInput.getText().toString());
        edit.titleInput.setText("Renamed two");
        // The page ignores a save within 300 ms of the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Clicking view id00cb saves the edit; the wait covers both the store update and the
        // pager's return to page 0.
        edit.requireView().findViewById(R.id.id00cb).performClick();
        waitFor(() -> storedTitles().contains("Renamed two") && sheet.pager.getCurrentItem() == 0);
        // The renamed entry keeps its position 1 in the store and in the grid.
        assertEquals("[Fav one, Renamed two, Fav three]", storedTitles().toString());
        assertEquals("Renamed two", grid.items.get(1).getTitle());
        assertEquals(0, sheet.pager.getCurrentItem());
    }

    /** A favorite pinned from the tab list while the home page shows ("fav_result") appears on it. */
    @Test
    public void favoritePinnedFromTabListShowsOnShownHomePage() throws Exception {
        // Opens the page to pin first, then the home page in a second tab, so the home tab is the
        // current one.
        host.presenter.openTab("https://pin.test/page", true);
        waitFor(() -> "https://pin.test/page".equals(host.currentUrl()));
        String home = host.presenter.getHomeUrl(shell);
        host.presenter.openTab(home, true);
        waitFor(() -> home.equals(host.currentUrl()));
        java.io.File file = new java.io.File(home.substring(7));
        // Before pinning, the generated home file must not mention the page, so the final check
        // shows a real change.
        assertTrue(!new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8).contains("pin.test/page"));

        // Index current minus one names the tab opened just before the home tab, the one showing
        // the pin.test page.
        host.onItemPinned(host.presenter.tabManager.getCurrentIndex() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        BookmarkFormFragment form = (BookmarkFormFragment) host.getChildFragmentManager().findFragmentByTag("favorite");
        assertNotNull(form);
        // The form fills its fields after opening, so the test waits for a bookmark and for the
        // URL field to hold the pinned page.
        waitFor(() -> form.bookmark != null && "https://pin.test/page".equals(form.urlInput.getText().toString()));
        form.titleInput.setText("Pinned");
        // Advances the clock by one second, as in the edit test, so the save click is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        form.requireView().findViewById(R.id.id00cb).performClick();
        // The home file is rewritten after the save, so this polls it; a read error counts as "not
        // yet" instead of failing.
        waitFor(() -> {
            try {
                return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8).contains("pin.test/page");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8).contains("pin.test/page"));
    }
}
