/*
 * Checks that text typed into the address bar lists the local matches, in their fixed order,
 * followed by remote suggestions. The remote suggestions come from a local HttpServer. The test
 * points the static GoogleSuggestionProvider.host at that server, seeds favorites, history and a
 * bookmark through AppComponent2, opens a tab and types into the bar. The handler records each
 * query string for the final check. tearDown restores the static host and stops the server, so
 * later tests in the same process reach the usual host again. waitFor is shared with
 * SearchBarInputTest.
 */
package app.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.browser.ActionHost;
import app.data.model.HistoryItem;
import app.flags.ReaderSettings;
import app.search.suggest.GoogleSuggestionProvider;
import app.search.suggestion.SearchSuggestion;
import inject.AppComponent2;
import mark.via.Shell;

/**
 * Typed text in the address bar's input screen lists the open tab, favorite, bookmark and history
 * matches in the loader's order, then the chosen engine's remote suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchBarSuggestionsTest {
    private HttpServer server;
    /**
     * Filled by the server's handler as requests arrive, and read by the test after waitFor
     * returns.
     */
    private final List<String> queries = new ArrayList<>();

    @After
    public void tearDown() {
        GoogleSuggestionProvider.host = "https://clients1.google.com";
        if (server != null) server.stop(0);
    }

    @Test
    public void typedTextListsLocalMatchesThenRemoteSuggestions() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/complete/search", exchange -> {
            // The raw, still-encoded query is kept, so the final check sees exactly what the bar
            // sent.
            queries.add(exchange.getRequestURI().getRawQuery());
            // Two suggestions in the XML reply format; "&amp;" must be decoded to "&" for the last
            // expected row to match.
            byte[] body = ("<?xml version=\"1.0\"?><toplevel><CompleteSuggestion><suggestion data=\"example one\"/>"
                    + "</CompleteSuggestion><CompleteSuggestion><suggestion data=\"example &amp; two\"/>"
                    + "</CompleteSuggestion></toplevel>").getBytes(StandardCharsets.UTF_8);
            // The Content-Length is the byte length of the UTF-8 body, so the response is complete
            // once the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is read after start() because the server only binds its real port when created,
        // and port 0 becomes a concrete one.
        GoogleSuggestionProvider.host = "http://127.0.0.1:" + server.getAddress().getPort();

        ReaderSettings settings = AppComponent2.getReaderSettings();
        settings.setAgreementState(1);
        // Engine id -1 is the engine whose suggestions come from GoogleSuggestionProvider, which
        // now points at the local server.
        settings.setOpacity(-1);
        // favorites 1, bookmarks 2, open tabs 4, history 8, the engine's suggestions 16
        settings.setMaxLines(31);
        // Stored through insert(), this entry shows up as a type 1 row; the entry from saveHistory
        // below shows up as type 8.
        AppComponent2.getHistoryStore().insert(new HistoryItem("https://fav.example.org/", "Example favorite"));
        AppComponent2.getHistoryStore().saveHistory("https://hist.example.net/", "Example history");
        BookmarkItem bookmark = new BookmarkItem();
        bookmark.setId("b1");
        bookmark.setUrl("https://mark.example.com/");
        bookmark.setTitle("Example bookmark");
        // The id of BookmarkFolder.empty() puts the bookmark in the root folder.
        bookmark.setFolderId(BookmarkFolder.empty().getId());
        AppComponent2.getBookmarkStore().updateItem(bookmark);

        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.presenter.openTab("https://tab.example.com/page", true);
        shadowOf(Looper.getMainLooper()).idle();
        host.openSearchBar();
        shadowOf(Looper.getMainLooper()).idle();
        SearchBarFragment bar = (SearchBarFragment) shell.getSupportFragmentManager().findFragmentByTag("SearchBarFragment");

        bar.urlInput.setText("example");
        // 6 = one tab, one favorite, one bookmark, one history entry and two remote rows.
        waitFor(bar, 6);

        List<String> shown = new ArrayList<>();
        for (SearchSuggestion s : bar.suggestions) shown.add(s.getType() + " " + s.getDisplayText());
        List<String> expected = new ArrayList<>();
        // Local rows come first in the order tab, favorite, bookmark, history, and each is shown
        // by its URL, not its title.
        expected.add("4 https://tab.example.com/page");
        expected.add("1 https://fav.example.org/");
        expected.add("2 https://mark.example.com/");
        expected.add("8 https://hist.example.net/");
        expected.add("16 example one");
        expected.add("16 example & two");
        assertEquals(expected, shown);
        // Only the last request is checked, because the bar may send more than one request as the
        // text changes.
        assertTrue(queries.get(queries.size() - 1).endsWith("&output=toolbar&q=example"));
    }

    /**
     * Polls up to 250 times at 20 ms until count rows exist, then waits 100 ms more and idles once
     * again. The extra wait lets late rows arrive, so callers that check an exact size also catch
     * extra rows. It returns without failing on timeout, and callers assert the result themselves.
     */
    static void waitFor(SearchBarFragment bar, int count) throws InterruptedException {
        for (int i = 0; i < 250 && bar.suggestions.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
