/*
 * Routes page requests to open or close windows to WindowCallbacks given at construction.
 */
package app.browser.webclient;

import android.os.Message;

import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

public class WindowClient extends ChromeClientDelegate {
    public final WindowCallbacks callbacks;

    public WindowClient(WindowCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public boolean onCloseWindowRequested(FastScrollWebView webView) {
        // Close requests are forwarded without any check.
        callbacks.closeWindow(webView);
        return true;
    }

    @Override
    public boolean onCreateWindowRequested(FastScrollWebView webView, boolean source, boolean target, Message message) {
        // A request from a hidden or null WebView, or one without a Message, never reaches
        // createWindow but still returns true.
        if (webView != null && webView.isShown() && message != null) {
            callbacks.createWindow(source, target, message);
        }
        return true;
    }

    public interface WindowCallbacks {
        void closeWindow(FastScrollWebView view);

        void createWindow(boolean targetActivity, boolean inNewTab, Message message);
    }
}
