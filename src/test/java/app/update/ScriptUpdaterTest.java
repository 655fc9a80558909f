/*
 * Robolectric tests of the start-up update of user scripts, run against a local HTTP server whose
 * handlers count requests. Each test turns on a one-day update interval, adds scripts stamped 48
 * hours ago and builds a Shell. It then waits until the "scripts" timestamp is set, which it
 * treats as the end of the update run. The tests check that enabled, due scripts are fetched and
 * replaced and that switched-off scripts are skipped. They also check that error replies or
 * non-script text keep the old version running, and that UTF-32 text behind a byte order mark is
 * read.
 */
package app.update;

import static mark.via.Waits.loadedScriptStore;
import static mark.via.Waits.settle;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import app.browser.ActionHost;
import app.flags.ReaderSettings;
import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;
import app.webview.ui.FastScrollWebView;
import inject.AppComponent2;
import mark.via.Shell;

/** Due user scripts are fetched again from their address when the browser starts. */
@RunWith(RobolectricTestRunner.class)
public class ScriptUpdaterTest {

    private static String script(String name, String version) {
        return "// ==UserScript==\n"
                + "// @name        " + name + "\n"
                + "// @namespace   local.test\n"
                + "// @version     " + version + "\n"
                + "// @match       https://match.test/*\n"
                + "// ==/UserScript==\n"
                + "void 0;\n";
    }

    private HttpServer server;
    /**
     * Atomic counters, because the server's threads increment them while the test thread reads
     * them.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicInteger offHits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets version 2.0 of "Updatable", so a version change shows the update was
        // applied.
        server.createContext("/up.user.js", exchange -> {
            hits.incrementAndGet();
            byte[] body = script("Updatable", "2.0").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/off.user.js", exchange -> {
            offHits.incrementAndGet();
            // 404 with a length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Joins the server's chosen port and a handler path.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }


    /**
     * The first meta with that name, or null.
     */
    private static ScriptMeta find(ExtendedScriptStore store, String name) {
        for (ScriptMeta meta : store.getAllScriptMetas()) {
            if (name.equals(meta.getName())) return meta;
        }
        return null;
    }

    /** Daily updates on; returns the script store once its start-up load is over. */
    private static ExtendedScriptStore storeWithDailyUpdates(ReaderSettings settings) throws InterruptedException {
        settings.setAgreementState(1);
        // 24 × 3,600,000 ms = 86,400,000 ms, one day, stored under the "scripts" key.
        settings.setLongSetting("scripts", 24L * 3600000L);
        return loadedScriptStore();
    }

    @Test
    public void dueScriptsAreUpdatedWhenTheBrowserStarts() throws Exception {
        ReaderSettings settings = AppComponent2.getReaderSettings();
        ExtendedScriptStore store = storeWithDailyUpdates(settings);
        // 48 hours back, twice the one-day interval, so both scripts are due.
        long old = System.currentTimeMillis() - 48L * 3600000L;
        ScriptBundle due = ScriptBundle.parse(script("Updatable", "1.0"), url("/up.user.js"));
        due.getMeta().setLastUpdatedAt(old);
        assertTrue(store.addScript(due) > 0);
        ScriptBundle off = ScriptBundle.parse(script("Switched off", "1.0"), url("/off.user.js"));
        off.getMeta().setLastUpdatedAt(old);
        // addScript returns the id that setScriptEnabled takes; this script is also due, so
        // offHits staying 0 shows that disabled scripts are not fetched.
        assertTrue(store.setScriptEnabled(store.addScript(off), false));

        Robolectric.buildActivity(Shell.class).setup();
        // The "scripts" timestamp turning positive is taken as the sign that the start-up update
        // has finished.
        waitFor(() -> settings.getTimestampFor("scripts") > 0);

        assertEquals(1, hits.get());
        assertEquals(0, offHits.get());
        // Updated in place: the count stays at 2, not 3.
        assertEquals("2.0", find(store, "Updatable").getVersion());
        assertEquals("1.0", find(store, "Switched off").getVersion());
        assertEquals(2, store.getAllScriptMetas().size());

        // not due again: the next start fetches nothing
        Robolectric.buildActivity(Shell.class).setup();
        settle();
        // Still one hit: the updated script now falls inside the one-day interval.
        assertEquals(1, hits.get());
    }

    @Test
    public void aFailedUpdateKeepsTheOldScriptRunning() throws Exception {
        AtomicInteger failedHits = new AtomicInteger();
        // Added while the server already runs; these contexts exist only for this test.
        server.createContext("/error.user.js", exchange -> {
            failedHits.incrementAndGet();
            // A 500 reply with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/bad.user.js", exchange -> {
            failedHits.incrementAndGet();
            // A 200 reply whose text has no user script header.
            byte[] body = "<html>not a user script</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ReaderSettings settings = AppComponent2.getReaderSettings();
        ExtendedScriptStore store = storeWithDailyUpdates(settings);
        long old = System.currentTimeMillis() - 48L * 3600000L;
        // Each row holds a name, the server path and the match prefix its header gets.
        String[][] scripts = {{"Server error", "/error.user.js", "https://error.test/"}, {"Bad text", "/bad.user.js", "https://bad.test/"}};
        for (String[] s : scripts) {
            // Puts each script on its own host, makes it run at document-start so its body shows
            // in page-start text, and makes the body a marker naming the script.
            ScriptBundle bundle = ScriptBundle.parse(script(s[0], "1.0").replace("https://match.test/", s[2])
                    .replace("// ==/UserScript==", "// @run-at document-start\n// ==/UserScript==")
                    .replace("void 0;", "window.kept = '" + s[0] + "';"), url(s[1]));
            bundle.getMeta().setLastUpdatedAt(old);
            assertTrue(store.addScript(bundle) > 0);
        }

        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        waitFor(() -> settings.getTimestampFor("scripts") > 0);
        // One request per failing script; neither is removed.
        assertEquals(2, failedHits.get());
        assertEquals(2, store.getAllScriptMetas().size());

        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        // Opening a page gives the browser a current web view; the loop then loads each script's
        // page in it.
        host.openUrl("https://error.test/page");
        shadowOf(Looper.getMainLooper()).idle();
        FastScrollWebView view = host.presenter.currentWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        view.getSettings().setJavaScriptEnabled(true);
        for (String[] s : scripts) {
            assertEquals("1.0", find(store, s[0]).getVersion());
            view.loadUrl(s[2] + "page");
            client.onPageStarted(view, s[2] + "page", null);
            String run = shadowOf(view).getLastEvaluatedJavascript();
            // The old body still runs: its marker is in the JavaScript captured at page start.
            assertTrue(run, run.contains("window.kept = '" + s[0] + "';"));
        }
    }

    /** An update served as UTF-32 text behind its byte order mark is read as such. */
    @Test
    public void updateServedAsUtf32WithItsByteOrderMarkIsRead() throws Exception {
        server.createContext("/wide.user.js", exchange -> {
            byte[] text = script("Wide", "2.0").getBytes(Charset.forName("UTF-32LE"));
            // Four bytes more than the text: bytes 0 and 1 are set, bytes 2 and 3 stay zero from
            // the new array, and the text starts at index 4.
            byte[] body = new byte[text.length + 4];
            body[0] = (byte) 0xFF;
            body[1] = (byte) 0xFE;
            System.arraycopy(text, 0, body, 4, text.length);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ReaderSettings settings = AppComponent2.getReaderSettings();
        ExtendedScriptStore store = storeWithDailyUpdates(settings);
        ScriptBundle due = ScriptBundle.parse(script("Wide", "1.0"), url("/wide.user.js"));
        // Stamped 48 hours ago, so due under the one-day interval.
        due.getMeta().setLastUpdatedAt(System.currentTimeMillis() - 48L * 3600000L);
        assertTrue(store.addScript(due) > 0);

        Robolectric.buildActivity(Shell.class).setup();
        waitFor(() -> settings.getTimestampFor("scripts") > 0);
        // Version 2.0 means the body was decoded using the mark's encoding.
        assertEquals("2.0", find(store, "Wide").getVersion());
    }
}
