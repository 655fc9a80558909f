/*
 * Exercises the via_gm JavaScript interface that the browser registers on its web view, calling
 * WebBridge methods directly as a page would. Scripts are added to the loaded script store with
 * chosen @grant lines. Each call passes a handle made by WebBridge.handleOf from the script's id,
 * and the tests then read the store to see whether a value went through. The last test serves a
 * script, its @require library and its @resource from a local HttpServer. It installs the script
 * through the confirmation dialog and checks that the fetched texts reach both the bridge and the
 * wrapped page script.
 */
package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static mark.via.Waits.loadedScriptStore;
import static mark.via.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.browser.ActionHost;
import app.browser.web.page.WebBridge;
import app.script.model.ScriptBundle;
import app.script.store.ExtendedScriptStore;
import app.webview.ui.FastScrollWebView;
import inject.AppComponent2;
import mark.via.Shell;

/**
 * The page's via_gm object as the injected wrapper calls it: a script's values go through only
 * for the APIs its @grant list names (GM_x or GM.x); the runtime offers no other GM API.
 */
@RunWith(RobolectricTestRunner.class)
public class GmBridgeTest {

    private static String script(String name, String grants) {
        return "// ==UserScript==\n"
                + "// @name        " + name + "\n"
                + "// @namespace   local.test\n"
                + "// @match       https://match.test/*\n"
                + grants
                + "// ==/UserScript==\n"
                + "void 0;\n";
    }

    @Test
    public void valuesGoThroughOnlyForGrantedApis() throws Exception {
        AppComponent2.getReaderSettings().setAgreementState(1);
        ExtendedScriptStore store = loadedScriptStore();
        // Grants mix the GM_ and GM. spellings so that both forms are shown to count; "Read only"
        // grants GM_getValue alone, and "None" declares @grant none.
        ScriptBundle full = ScriptBundle.parse(script("Full", "// @grant GM_setValue\n// @grant GM.getValue\n"
                + "// @grant GM_deleteValue\n// @grant GM.listValues\n"), "http://127.0.0.1/full.user.js");
        ScriptBundle readOnly = ScriptBundle.parse(script("Read only", "// @grant GM_getValue\n"),
                "http://127.0.0.1/read.user.js");
        ScriptBundle none = ScriptBundle.parse(script("None", "// @grant none\n"), "http://127.0.0.1/none.user.js");
        // A positive id from addScript confirms that the store accepted each parsed script.
        assertTrue(store.addScript(full) > 0);
        assertTrue(store.addScript(readOnly) > 0);
        assertTrue(store.addScript(none) > 0);

        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.openUrl("https://match.test/page");
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the exact object registered under "via_gm" on the current web view, so the calls
        // below take the same path as calls from a page.
        WebBridge bridge = (WebBridge) shadowOf(host.presenter.currentWebView()).getJavascriptInterface("via_gm");

        // granted: GM_setValue / GM.getValue / GM.listValues / GM_deleteValue round trip
        String f = WebBridge.handleOf(full.getScriptId());
        // Worked round trip: after setting "count" to "3", getValue returns "3", listValues
        // returns ["count"], and deleting it leaves nothing in the store.
        bridge.setValue(f, "count", "3");
        assertEquals("3", bridge.getValue(f, "count"));
        assertEquals("[\"count\"]", bridge.listValues(f));
        bridge.deleteValue(f, "count");
        assertNull(store.getVariable(full.getScriptId(), "count"));

        // the script's id is not its handle: a page or another script that names it gets nothing
        bridge.setValue(full.getScriptId(), "count", "4");
        assertNull(store.getVariable(full.getScriptId(), "count"));
        store.saveVariable(full.getScriptId(), "kept", "5");
        assertNull(bridge.getValue(full.getScriptId(), "kept"));

        // only GM_getValue granted: reads its value, may not write, delete or list
        String r = WebBridge.handleOf(readOnly.getScriptId());
        // The stored value is a JSON string literal with its quotes, and getValue must return it
        // unchanged.
        store.saveVariable(readOnly.getScriptId(), "kept", "\"yes\"");
        bridge.setValue(r, "kept", "\"overwritten\"");
        bridge.setValue(r, "added", "1");
        bridge.deleteValue(r, "kept");
        assertEquals("\"yes\"", bridge.getValue(r, "kept"));
        assertNull(store.getVariable(readOnly.getScriptId(), "added"));
        // listValues returns an empty array even though "kept" exists, because listing is not
        // granted to this script.
        assertEquals("[]", bridge.listValues(r));

        // @grant none, and a scope no script has: nothing at all
        String n = WebBridge.handleOf(none.getScriptId());
        store.saveVariable(none.getScriptId(), "secret", "1");
        assertNull(bridge.getValue(n, "secret"));
        bridge.setValue(n, "x", "1");
        assertNull(store.getVariable(none.getScriptId(), "x"));
        // A scope string that no handle produces must change nothing in the store.
        bridge.setValue("no such script", "x", "1");
        assertNull(store.getVariable("no such script", "x"));

        // the wrapper defines the value API only, all of it under the script's scope
        String wrapped = app.browser.BrowserPresenter.wrapUserScript(
                store.listSettings("https://match.test/page", 4).get(0));
        assertTrue(wrapped, wrapped.contains("b.getValue(s,k)") && !wrapped.contains("GM_addStyle"));
    }

    @Test
    public void scriptWithoutResourcesGetsNoResourceText() throws InterruptedException {
        AppComponent2.getReaderSettings().setAgreementState(1);
        ExtendedScriptStore store = loadedScriptStore();
        // Grants both resource APIs but declares no @resource, so both getters must return null
        // for any name.
        ScriptBundle plain = ScriptBundle.parse(script("Plain", "// @grant GM_getResourceText\n// @grant GM_getResourceURL\n"),
                "http://127.0.0.1/plain.user.js");
        assertTrue(store.addScript(plain) > 0);

        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        WebBridge bridge = (WebBridge) shadowOf(host.presenter.currentWebView()).getJavascriptInterface("via_gm");
        assertNull(bridge.getResourceText(WebBridge.handleOf(plain.getScriptId()), "look"));
        assertNull(bridge.getResourceURL(WebBridge.handleOf(plain.getScriptId()), "look"));
    }

    /**
     * Answers every request on the path with status 200 and the text's UTF-8 bytes; the length is
     * sent before the body, and close ends the exchange.
     */
    private static void serve(HttpServer server, String path, String text) {
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    public void requiresAndResourcesFetchedAtInstallReachThePage() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is then built from the port that
        // was actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve(server, "/lib.js", "var libLoaded = 42;");
        serve(server, "/look.css", "body{color:red}");
        // The served script runs at document-start, requires lib.js and names look.css as resource
        // "look"; its body uses both, so the page text can show their order.
        serve(server, "/styled.user.js", script("Styled", "// @grant GM_getResourceText\n// @grant GM_getResourceURL\n"
                + "// @run-at document-start\n// @require " + base + "/lib.js\n// @resource look " + base + "/look.css\n")
                .replace("void 0;", "window.styled = GM_getResourceText('look') + libLoaded;"));
        server.start();
        try {
            AppComponent2.getReaderSettings().setAgreementState(1);
            ExtendedScriptStore store = loadedScriptStore();
            Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
            host.openUrl(base + "/styled.user.js");
            shadowOf(Looper.getMainLooper()).idle();
            FastScrollWebView view = host.presenter.currentWebView();
            WebViewClient client = shadowOf(view).getWebViewClient();
            // JavaScript is enabled and onPageStarted is called by hand for the .user.js URL,
            // which brings up the install dialog that the test waits for.
            view.getSettings().setJavaScriptEnabled(true);
            client.onPageStarted(view, base + "/styled.user.js", null);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Confirming the dialog installs the script; the store is filled later, so the test
            // waits for a first meta to appear.
            UserScriptTest.findText(dialog.getWindow().getDecorView(), shell.getString(android.R.string.ok)).performClick();
            waitFor(() -> !store.getAllScriptMetas().isEmpty());
            String handle = WebBridge.handleOf(store.getSettingValue(store.getAllScriptMetas().get(0).getId()));
            WebBridge bridge = (WebBridge) shadowOf(view).getJavascriptInterface("via_gm");
            // Resources are fetched during the install, so the test polls until the bridge returns
            // text for "look".
            waitFor(() -> bridge.getResourceText(handle, "look") != null);

            assertEquals("body{color:red}", bridge.getResourceText(handle, "look"));
            String dataUrl = bridge.getResourceURL(handle, "look");
            // A data URL whose part after the first comma base64-decodes back to the served CSS.
            assertTrue(dataUrl, dataUrl.startsWith("data:"));
            assertEquals("body{color:red}", new String(Base64.decode(dataUrl.substring(dataUrl.indexOf(",") + 1),
                    Base64.DEFAULT), StandardCharsets.UTF_8));
            // An undeclared resource name returns null.
            assertNull(bridge.getResourceText(handle, "missing"));

            // loadPage returns the text injected into the page; the wrapper must route
            // GM_getResourceText through the bridge, and the library text must come before the
            // script body.
            String atStart = UserScriptTest.loadPage(view, client, "https://match.test/page");
            assertTrue(atStart, atStart.contains("function GM_getResourceText(n){return b.getResourceText(s,n);}"));
            assertTrue(atStart, atStart.indexOf("var libLoaded = 42;") > 0
                    && atStart.indexOf("var libLoaded = 42;") < atStart.indexOf("window.styled = "));
        } finally {
            // Stopping with zero delay in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
