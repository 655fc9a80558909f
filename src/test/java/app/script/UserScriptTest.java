/*
 * Robolectric test that serves a user script from a local HTTP server and opens its address in the
 * browser. It accepts the install dialog, then calls the web view client's page callbacks by hand.
 * This checks that the script's code is injected at page start only for matching addresses. It
 * also checks that the via_gm bridge reads, lists and deletes the script's values in the store
 * under the script's own scope.
 */
package app.script;

import static mark.via.Waits.loadedScriptStore;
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
import android.webkit.WebViewClient;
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

import app.browser.ActionHost;
import app.browser.web.page.WebBridge;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;
import app.webview.ui.FastScrollWebView;
import inject.AppComponent2;
import mark.via.Shell;

/** A user script installed from its address is run in matching pages at its run-at time. */
@RunWith(RobolectricTestRunner.class)
public class UserScriptTest {

    /**
     * The header grants the four GM_ value functions and runs at document-start, so its body line
     * is expected, verbatim, in the JavaScript captured at onPageStarted.
     */
    private static final String SCRIPT = "// ==UserScript==\n"
            + "// @name        Local greeter\n"
            + "// @namespace   local.test\n"
            + "// @version     1.0\n"
            + "// @match       https://match.test/*\n"
            + "// @run-at      document-start\n"
            + "// @grant       GM_setValue\n"
            + "// @grant       GM_getValue\n"
            + "// @grant       GM_deleteValue\n"
            + "// @grant       GM_listValues\n"
            + "// ==/UserScript==\n"
            + "GM_setValue('seen', location.href);\n";

    /**
     * A fresh server is created before each test and stopped after it.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort(); a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/greeter.user.js", exchange -> {
            byte[] body = SCRIPT.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, not the char count, so multi-byte text would still be
            // framed correctly; close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) does not wait for exchanges still open.
        server.stop(0);
    }


    /**
     * Depth-first search for a TextView whose text equals the given string, used to find the
     * dialog's OK button by its label; null if none matches.
     */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Android's page start and finish for url, as the web view reports them. */
    static String loadPage(FastScrollWebView view, WebViewClient client, String url) {
        // The shadow reports the last script evaluated, so evaluating an empty one first stops a
        // previous page's injection being read back for this page.
        view.evaluateJavascript("", null);
        view.loadUrl(url);
        // The test calls the client's start and finish callbacks itself with the same url, since
        // loadUrl on the shadow view does not call them.
        client.onPageStarted(view, url, null);
        // Read between start and finish, so the value is what page start injected.
        String started = shadowOf(view).getLastEvaluatedJavascript();
        client.onPageFinished(view, url);
        return started;
    }

    @Test
    public void scriptInstalledFromUrlRunsInMatchingPagesAndStoresValues() throws Exception {
        AppComponent2.getReaderSettings().setAgreementState(1);
        ExtendedScriptStore store = loadedScriptStore();
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        // Built from the port the server was given, with the path its handler serves.
        String scriptUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/greeter.user.js";
        host.openUrl(scriptUrl);
        shadowOf(Looper.getMainLooper()).idle();
        FastScrollWebView view = host.presenter.currentWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        view.getSettings().setJavaScriptEnabled(true);

        // the browser meets a .user.js address and offers to install it
        client.onPageStarted(view, scriptUrl, null);
        // Opening the .user.js address leads to a dialog; the test waits until the latest one is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks the view labelled with the platform's OK string, which accepts the install.
        findText(dialog.getWindow().getDecorView(), shell.getString(android.R.string.ok)).performClick();
        // The install is not finished when the click returns, so the test waits for the store to
        // list a script and then asserts exactly one.
        waitFor(() -> !store.getAllScriptMetas().isEmpty());
        assertEquals(1, store.getAllScriptMetas().size());
        ScriptMeta meta = store.getAllScriptMetas().get(0);

        String atStart = loadPage(view, client, "https://match.test/page");
        assertNotNull(atStart);
        // Passing atStart as the message prints the whole injected text if the check fails.
        assertTrue(atStart, atStart.contains("GM_setValue('seen', location.href);"));
        // The page-start code also sets up window.via_gm, the object the GM_ calls go through.
        assertTrue(atStart, atStart.contains("window.via_gm"));

        String other = loadPage(view, client, "https://other.test/page");
        // other.test is outside @match, so the body must be absent; this relies on the empty
        // evaluation in loadPage clearing the earlier page's text.
        assertFalse(other, other.contains("GM_setValue('seen'"));

        // the script's GM_setValue, through the page's via_gm object
        WebBridge bridge = (WebBridge) shadowOf(view).getJavascriptInterface("via_gm");
        // The script's setting value in the store is its value scope; handleOf turns it into the
        // handle the page code uses, and the injected text must declare it as var s.
        String scope = store.getSettingValue(meta.getId());
        assertNotNull(scope);
        String handle = WebBridge.handleOf(scope);
        assertTrue(atStart, atStart.contains("var s=\"" + handle + "\""));
        // The value is passed JSON-encoded, quotes included, and is stored exactly so under the
        // scope.
        bridge.setValue(handle, "seen", "\"https://match.test/page\"");
        assertEquals("\"https://match.test/page\"", store.getVariable(scope, "seen"));
        // listValues gives the stored names as a JSON array.
        assertEquals("[\"seen\"]", bridge.listValues(handle));
        bridge.deleteValue(handle, "seen");
        assertEquals(null, bridge.getValue(handle, "seen"));
        // Deleting a value leaves the script itself installed.
        assertFalse(store.getAllScriptMetas().isEmpty());
    }
}
