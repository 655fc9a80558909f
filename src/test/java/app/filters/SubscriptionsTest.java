/*
 * Serves a filter list from a local HTTP server on a free port and checks subscriptions end to
 * end. One test adds a list by URL through the subscriptions screen's dialog, updates it and saves
 * it into the engine. The other registers a due subscription that gets updated when the browser
 * activity starts. The server counts each download in hits and returns whatever list holds at that
 * moment, so a test can change the list before a download and compare hit counts afterwards. find
 * walks a view tree to reach dialog fields without ids.
 */
package app.filters;

import static mark.via.Waits.settle;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import app.filter.FilterEngine;
import app.filter.model.Subscription;
import app.flags.ReaderSettings;
import app.ui.util.FragmentUtils;
import app.util2.FileUtils2;
import inject.AppComponent2;
import mark.via.Shell;

/** Filter subscriptions: added by URL in their screen, downloaded, parsed, counted and updated. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private HttpServer server;
    /**
     * Counts downloads. The second test compares counts to show that a start when nothing is due
     * fetches nothing.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Read on the server's handler thread; volatile makes a change made by the test visible to the
     * handler.
     */
    private volatile String list = "[Adblock Plus 2.0]\n! Title: Local list\n||sub-ads.test^\n";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and listUrl reads the
        // chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.txt", exchange -> {
            hits.incrementAndGet();
            byte[] body = list.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port after each test.
        server.stop(0);
    }

    private String listUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt";
    }


    /**
     * Depth-first, pre-order search that returns the first view of the given type. When text is
     * given, a match must also have exactly that text, and it is cast to TextView, so pass text
     * only for TextView types.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void subscriptionAddedByUrlIsDownloadedAndBlocks() throws Exception {
        AppComponent2.getReaderSettings().setAgreementState(1);
        // the ad-block screen's row 2 (the subscriptions' rules) left on
        AppComponent2.getReaderSettings().setSystemFont(true);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FilterEngine engine = AppComponent2.getFilterEngine();
        // no list suggested to this user: the add button goes straight to the address dialog
        engine.updateSubscriptions(new ArrayList<>());

        FragmentUtils.addFragment(shell, SubscriptionsFragment.class, null, "subs");
        shadowOf(Looper.getMainLooper()).idle();
        SubscriptionsFragment screen = (SubscriptionsFragment) shell.getSupportFragmentManager().findFragmentByTag("subs");
        // With the empty list, the latest dialog shown is the address dialog. Its first EditText
        // takes the URL, and the view whose text is the platform OK string confirms.
        screen.fetchRecommended();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        find(root, EditText.class, null).setText(listUrl());
        find(root, TextView.class, shell.getString(android.R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.subscriptions.size());

        // The wait ends when the first subscription has an update time and the screen is no longer
        // updating. By then its title has come from the list's Title comment.
        screen.updateAll();
        waitFor(() -> screen.subscriptions.get(0).getLastUpdated() > 0 && !screen.updating);
        Subscription added = screen.subscriptions.get(0);
        assertEquals("Local list", added.getTitle());
        assertTrue(hits.get() > 0);

        // After flushPrefs, the engine should hold exactly one subscription with the server URL
        // and block the host the list names.
        screen.flushPrefs();
        waitFor(() -> engine.shouldBlockUrl("https://sub-ads.test/a.js", "https://page.test/"));
        assertTrue(engine.shouldBlockUrl("https://sub-ads.test/a.js", "https://page.test/"));
        assertEquals(1, engine.getSubscriptions().size());
        assertEquals(listUrl(), engine.getSubscriptions().get(0).getUrl());
    }

    @Test
    public void dueSubscriptionsAreUpdatedInTheBackgroundWhenTheBrowserStarts() throws Exception {
        ReaderSettings settings = AppComponent2.getReaderSettings();
        settings.setAgreementState(1);
        // A 24 hour interval in milliseconds: 24 × 3,600,000 = 86,400,000.
        settings.setLongSetting("filter_subscriptions", 24L * 3600000L);
        settings.setSystemFont(true);
        FilterEngine engine = AppComponent2.getFilterEngine();
        // Registered before any activity exists, with its file in the filters folder under
        // local.txt.
        Subscription subscription = new Subscription(listUrl());
        subscription.setFilePath(FileUtils2.getFiltersFile(
                org.robolectric.RuntimeEnvironment.getApplication(), "local.txt"));
        engine.updateSubscriptions(Collections.singletonList(subscription));
        // The list changes before the start, so the new title and the new rule show that a
        // download happened.
        list = "! Title: Updated list\n||fresh-ads.test^\n";

        Robolectric.buildActivity(Shell.class).setup();
        // A timestamp under the same key marks that the start-up update has run.
        waitFor(() -> settings.getTimestampFor("filter_subscriptions") > 0);

        int downloads = hits.get();
        assertTrue(downloads > 0);
        assertEquals("Updated list", engine.getSubscriptions().get(0).getTitle());
        waitFor(() -> engine.shouldBlockUrl("https://fresh-ads.test/a.js", "https://page.test/"));
        assertTrue(engine.shouldBlockUrl("https://fresh-ads.test/a.js", "https://page.test/"));

        // not due again: the next start downloads nothing
        Robolectric.buildActivity(Shell.class).setup();
        // settle lets any queued work run before the hit count is compared.
        settle();
        assertEquals(downloads, hits.get());
    }
}
