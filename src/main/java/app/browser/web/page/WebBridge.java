package app.browser.web.page;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.script.model.ScriptBundle;
import app.script.store.ExtendedScriptStore;
import inject.AppComponent2;

/**
 * The "via_gm" object of one web view: the values user scripts store, per script scope, in the
 * script store. A script names its scope by the random handle its wrapper was given, so a page or
 * another script cannot reach a scope by its script id.
 */
public class WebBridge {
    /** Handle to scope, for every script wrapped since the app started. */
    private static final Map<String, String> scopes = new HashMap<>();

    public final WebView webView;

    public WebBridge(WebView webView) {
        this.webView = webView;
    }

    private ExtendedScriptStore store() {
        return AppComponent2.getScriptManager().getScriptStore();
    }

    /** The handle a script's wrapper passes for the scope; one scope keeps one handle. */
    public static synchronized String handleOf(String scope) {
        for (Map.Entry<String, String> entry : scopes.entrySet()) {
            if (Objects.equals(entry.getValue(), scope)) {
                return entry.getKey();
            }
        }
        String handle = UUID.randomUUID().toString();
        scopes.put(handle, scope);
        return handle;
    }

    private static synchronized String scopeOf(String handle) {
        return scopes.get(handle);
    }

    /**
     * The scope of the handle, when the script's @grant list names the API; null for calls it did
     * not ask for, which are refused, and for a handle no wrapper was given.
     */
    private String granted(String handle, String api) {
        String scope = scopeOf(handle);
        return scope != null && store().putSetting(scope, ScriptBundle.grantOf(api)) ? scope : null;
    }

    @JavascriptInterface
    public void setValue(String handle, String key, String value) {
        String scope = granted(handle, "setValue");
        if (scope != null) {
            store().saveVariable(scope, key, value);
        }
    }

    /** The stored value, null when there is none. */
    @JavascriptInterface
    public String getValue(String handle, String key) {
        String scope = granted(handle, "getValue");
        return scope != null ? store().getVariable(scope, key) : null;
    }

    @JavascriptInterface
    public void deleteValue(String handle, String key) {
        String scope = granted(handle, "deleteValue");
        if (scope != null) {
            store().deleteVariable(scope, key);
        }
    }

    /** An @resource's text, from the copy fetched with the script's dependencies. */
    @JavascriptInterface
    public String getResourceText(String handle, String name) {
        String scope = granted(handle, "getResourceText");
        return scope != null ? store().getResourceVersion(scope, name) : null;
    }

    /** An @resource as a data: URL. */
    @JavascriptInterface
    public String getResourceURL(String handle, String name) {
        String scope = granted(handle, "getResourceURL");
        return scope != null ? store().getVariableValue(scope, name) : null;
    }

    /** The keys stored for the scope, as a JSON array. */
    @JavascriptInterface
    public String listValues(String handle) {
        JSONArray keys = new JSONArray();
        String scope = granted(handle, "listValues");
        String[] names = scope != null ? store().getVariableNames(scope) : null;
        if (names != null) {
            for (String name : names) {
                keys.put(name);
            }
        }
        return keys.toString();
    }
}
