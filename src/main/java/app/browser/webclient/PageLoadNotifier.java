/*
 * After each page load, reports whether the loaded URL is internal to the app, calling
 * onPageAllowed for internal pages and onPageRestricted otherwise; internal pages also get
 * onPageAllowed when they start. An http or https URL ending in .user.js is also passed to
 * onUserScriptFound.
 */
package app.browser.webclient;

import android.graphics.Bitmap;
import android.webkit.WebView;

import app.pages.PackageUtils;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

public class PageLoadNotifier extends ChromeClientDelegate {
    public final PageLoadListener listener;

    public interface PageLoadListener {
        boolean isFlagEnabled(WebView view, int flag);
        void onUserScriptFound(String url);
        void onPageRestricted(WebView view);
        void onPageAllowed(WebView view);
    }

    public PageLoadNotifier(PageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageStarted(FastScrollWebView view, String url) {
        if (PackageUtils.isInternalUrl(view.getContext(), url)) {
            listener.onPageAllowed(view);
        }
    }

    @Override
    public void onPageFinished(FastScrollWebView view, String url, Bitmap favicon) {
        // Null or empty URLs produce no callback at all.
        if (url == null || url.isEmpty()) return;
        // The check is case sensitive, so a URL ending in .USER.JS is not matched.
        if ((url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".user.js")) {
            listener.onUserScriptFound(url);
        }
        if (!PackageUtils.isInternalUrl(view.getContext(), url)) {
            listener.onPageRestricted(view);
        } else {
            listener.onPageAllowed(view);
        }
    }
}
