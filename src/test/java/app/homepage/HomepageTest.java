package app.homepage;

import static app.bookmark.BookmarkFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    private String homeCss() throws Exception {
        host.presenter.getHomeUrl(shell);
        return new String(Files.readAllBytes(new File(shell.getFilesDir(), "homepage.css").toPath()), StandardCharsets.UTF_8);
    }

    /** Menu item 40 on the current page, the form's title set and saved. */
    private void saveFavorite(String pageUrl, String title) throws InterruptedException {
        host.presenter.openTab(pageUrl, true);
        waitFor(() -> pageUrl.equals(host.currentUrl()));
        host.onMenuResult(40, 1);
        shadowOf(Looper.getMainLooper()).idle();
        BookmarkFormFragment form = (BookmarkFormFragment) host.getChildFragmentManager().findFragmentByTag("favorite");
        assertNotNull(form);
        waitFor(() -> form.bookmark != null && pageUrl.equals(form.urlInput.getText().toString()));
        form.titleInput.setText(title);
        form.requireView().findViewById(R.id.id00cb).performClick();
        waitFor(() -> form.isRemoving() || form.getDialog() == null);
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
        assertTrue(page.indexOf("First pick") < page.indexOf("Second pick"));

        // Opened again on the same page, the form edits that favorite instead of adding one.
        saveFavorite("https://fav.test/one", "Renamed pick");
        page = homePage();
        assertTrue(page.contains("Renamed pick"));
        assertFalse(page.contains("First pick"));
        assertEquals(2, AppComponent2.getHistoryStore().getAllSorted().size());
    }

    @Test
    public void designerChangeChangesHomePage() throws Exception {
        String before = homeCss();
        String oldBox = before.substring(before.indexOf(".box {"), before.indexOf("}", before.indexOf(".box {")));
        assertFalse(oldBox.contains("width: 97px"));

        host.onMenuResult(10, 1);
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("SettingsFragment2") != null);
        SettingsFragment2 settings = (SettingsFragment2) shell.getSupportFragmentManager().findFragmentByTag("SettingsFragment2");
        settings.openItem(new ListItem(8, "home"));
        waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);
        HomeFragment designer = (HomeFragment) shell.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        assertNotNull(designer.viewModel);

        ButtonLayout favorites = new ButtonLayout(designer.viewModel.getFavoriteDesign().getValue());
        favorites.setWidth(97);
        designer.viewModel.applyFavoriteDesign(favorites);
        String after = homeCss();
        assertNotEquals(before, after);
        assertTrue(after, after.contains("width: 97px"));
        assertFalse(after, after.contains(oldBox));
    }
}
