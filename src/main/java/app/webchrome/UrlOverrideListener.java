/*
 * Decides whether a WebView navigation is overridden, given the delegate's int result.
 */
package app.webchrome;

import android.webkit.WebResourceRequest;
import app.webview.ui.FastScrollWebView;

public interface UrlOverrideListener {

    boolean shouldOverride(FastScrollWebView view, WebResourceRequest request, String url, int override);
}
