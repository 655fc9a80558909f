/*
 * Records per-tab resource loading in a TabRepository and reports blocker state through
 * ResourceCallbacks. onInterceptRequest asks the callback for a replacement response, logs the
 * request keyed by tab id and view id, and notifies only while the view is visible. onPageProgress
 * and onPageFinished update the same store.
 */
package app.browser.webclient;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;
import app.pages.PackageUtils;
import app.browser.web.page.TabRepository;

public class ResourceClient extends ChromeClientDelegate {
    public final ResourceCallbacks callbacks;
    public final TabRepository tabStore;

    public ResourceClient(TabRepository snaps, ResourceCallbacks listener) {
        tabStore = snaps;
        callbacks = listener;
    }

    @Override
    public void onPageProgress(FastScrollWebView webView, int progress) {
        if (webView == null) {
            return;
        }
        // Only odd progress values report blocker state. Progress 45 gives flag 1 and calls
        // onBlockerStateChanged, while 50 gives 0 and only updates the tab.
        int flag = (progress & 1) != 1 ? 0 : 1;
        tabStore.updateTab(webView.getTabId(), webView.getId());
        if (flag != 0) {
            callbacks.onBlockerStateChanged(tabStore.hasBlocked(webView.getTabId()));
        }
    }

    @Override
    public WebResourceResponse onInterceptRequest(FastScrollWebView webView, WebResourceRequest request, String url, String method) {
        WebResourceResponse response = callbacks.interceptRequest(request, url, method);
        // webView must be non-null here. Internal URLs and the injected blocker stylesheet are
        // returned as they are, without being recorded.
        if (PackageUtils.isInternalUrl(webView.getContext(), url)) {
            return response;
        }

        if (url.endsWith("via_inject_blocker.css")) {
            return response;
        }

        boolean rangeMatch = false;
        // Headers are read only on API 21 and above. Any Range value beginning "bytes=0-" counts,
        // so "bytes=0-" and "bytes=0-1023" both set rangeMatch while "bytes=100-" does not.
        if (Build.VERSION.SDK_INT >= 21 && request.getRequestHeaders() != null) {
            String range = (String) request.getRequestHeaders().get("Range");
            if (range != null && range.startsWith("bytes=0-")) {
                rangeMatch = true;
            }
        }

        // response != null tells the store whether the callback supplied a response; the store's
        // answer is reported only while the view is shown.
        boolean hasResponse = tabStore.addRequest(webView.getTabId(), webView.getId(), url, response != null, rangeMatch);
        if (webView.isShown()) {
            callbacks.onBlockerStateChanged(hasResponse);
        }
        return response;
    }

    @Override
    public void onPageFinished(FastScrollWebView webView, String url, Bitmap favicon) {
        tabStore.startPage(webView.getTabId(), webView.getId(), url);
    }

    public interface ResourceCallbacks {
        WebResourceResponse interceptRequest(WebResourceRequest request, String url, String scheme);

        void onBlockerStateChanged(boolean blocked);
    }
}
