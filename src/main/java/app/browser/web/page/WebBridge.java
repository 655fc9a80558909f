package app.browser.web.page;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

import app.script.model.ScriptBundle;
import app.script.store.ExtendedScriptStore;
import inject.AppComponent2;

/**
 * The "via_gm" object of one web view: the values user scripts store, per script scope, in the
 * script store.
 */
public class WebBridge {
    public final WebView webView;

    public WebBridge(WebView webView) {
        this.webView = webView;
    }

    private ExtendedScriptStore store() {
        return AppComponent2.getScriptManager().getScriptStore();
    }

    /** Whether the script's @grant list names the API; calls it did not ask for are refused. */
    private boolean granted(String scope, String api) {
        return store().putSetting(scope, ScriptBundle.grantOf(api));
    }

    @JavascriptInterface
    public void setValue(String scope, String key, String value) {
        if (granted(scope, "setValue")) {
            store().saveVariable(scope, key, value);
        }
    }

    /** The stored value, null when there is none. */
    @JavascriptInterface
    public String getValue(String scope, String key) {
        return granted(scope, "getValue") ? store().getVariable(scope, key) : null;
    }

    @JavascriptInterface
    public void deleteValue(String scope, String key) {
        if (granted(scope, "deleteValue")) {
            store().deleteVariable(scope, key);
        }
    }

    /** An @resource's text, from the copy fetched with the script's dependencies. */
    @JavascriptInterface
    public String getResourceText(String scope, String name) {
        return granted(scope, "getResourceText") ? store().getResourceVersion(scope, name) : null;
    }

    /** An @resource as a data: URL. */
    @JavascriptInterface
    public String getResourceURL(String scope, String name) {
        return granted(scope, "getResourceURL") ? store().getVariableValue(scope, name) : null;
    }

    /** The keys stored for the scope, as a JSON array. */
    @JavascriptInterface
    public String listValues(String scope) {
        JSONArray keys = new JSONArray();
        String[] names = granted(scope, "listValues") ? store().getVariableNames(scope) : null;
        if (names != null) {
            for (String name : names) {
                keys.put(name);
            }
        }
        return keys.toString();
    }
}
