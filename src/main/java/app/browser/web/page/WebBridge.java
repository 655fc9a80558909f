package app.browser.web.page;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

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

    @JavascriptInterface
    public void setValue(String scope, String key, String value) {
        store().saveVariable(scope, key, value);
    }

    /** The stored value, null when there is none. */
    @JavascriptInterface
    public String getValue(String scope, String key) {
        return store().getVariable(scope, key);
    }

    @JavascriptInterface
    public void deleteValue(String scope, String key) {
        store().deleteVariable(scope, key);
    }

    /** The keys stored for the scope, as a JSON array. */
    @JavascriptInterface
    public String listValues(String scope) {
        JSONArray keys = new JSONArray();
        String[] names = store().getVariableNames(scope);
        if (names != null) {
            for (String name : names) {
                keys.put(name);
            }
        }
        return keys.toString();
    }
}
