/*
 * Passes HTTP authentication challenges to an optional HttpAuthCallback set through setListener,
 * and cancels them itself when it cannot ask.
 */
package app.browser.webclient;

import android.webkit.HttpAuthHandler;

import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

public class HttpAuthClient extends ChromeClientDelegate {
    public HttpAuthCallback listener;

    public void setListener(HttpAuthCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onHttpAuthRequested(FastScrollWebView webView, HttpAuthHandler handler, String host, String realm) {
        // With no listener set, or with the WebView hidden, the handler is cancelled so the
        // request is not left pending.
        if (!webView.isShown() || listener == null) {
            handler.cancel();
            return true;
        }

        listener.onAuthRequest(handler, host, realm);
        return true;
    }

    public interface HttpAuthCallback {
        void onAuthRequest(HttpAuthHandler handler, String host, String realm);
    }
}
