/*
 * Passes WebView page, error, authentication, SSL and navigation callbacks to a
 * ChromeClientDelegate, casting each view to FastScrollWebView. A UrlOverrideListener decides
 * whether URL loads are overridden. The client also keeps a referer string that goes with requests
 * handed to the delegate for interception. A page start sets the referer to that page's URL, and
 * before any page starts, the first intercepted request copies it from the view. Where a callback
 * has two API-level variants, version checks leave only one of them doing the work.
 */
package app.webchrome;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.webview.ui.FastScrollWebView;

public class RefererWebViewClient extends WebViewClient {

    public final ChromeClientDelegate chrome;
    public final UrlOverrideListener overrideListener;

    public boolean started;   // Set once a page load has begun; the referer is then taken from the view only once
    public String referer;   // Referer passed along with intercepted requests

    public RefererWebViewClient(ChromeClientDelegate chrome, UrlOverrideListener overrideListener) {
        this.chrome = chrome;
        this.overrideListener = overrideListener;
    }

    public final void setReferer(String referer) {
        this.referer = referer;
    }

    public final void updateReferer(final WebView view, final String url) {
        if (started) {
            return;
        }
        started = true;
        if (view instanceof FastScrollWebView) {
            String refererUrl = ((FastScrollWebView) view).getReferer();
            setReferer(refererUrl);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // When the delegate returns false, the default WebViewClient behaviour runs, which for a
        // form resubmission is not to resend.
        if (!chrome.onFormPostRequested((FastScrollWebView) view, dontResend, resend)) {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        chrome.onPageStarted((FastScrollWebView) view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        started = true;
        setReferer(url);
        chrome.onPageFinished((FastScrollWebView) view, url, favicon);
    }

    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
        // This deprecated overload acts only below API 23; from API 23 the overload below reports
        // errors instead, so each error reaches the delegate by one path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            chrome.onReceivedError((FastScrollWebView) view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures with a known URL are reported, so failed subresources such as
        // images raise no page error; a null description is passed on as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request != null && request.isForMainFrame() && request.getUrl() != null) {
            chrome.onReceivedError((FastScrollWebView) view, error.getErrorCode(), error.getDescription() == null ? null : error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, HttpAuthHandler handler, final String host, final String realm) {
        if (!chrome.onHttpAuthRequested((FastScrollWebView) view, handler, host, realm)) {
            // Falling back to super cancels the authentication request.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
        if (!chrome.onSslErrorReceived((FastScrollWebView) view, handler, error)) {
            // Falling back to super cancels the load, since the default WebViewClient rejects SSL
            // errors.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        String url = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && request.getUrl() != null) {
            url = request.getUrl().toString();
        }
        // The referer is refreshed before delegating, so the first intercepted request already
        // carries the view's referer; url stays null if the request or its URL is missing.
        updateReferer(view, url);
        return chrome.onInterceptRequest((FastScrollWebView) view, request, url, referer);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the WebResourceRequest overload handles interception, so this variant
            // only defers to the default.
            return super.shouldInterceptRequest(view, url);
        } else {
            updateReferer(view, url);
            return chrome.onInterceptRequest((FastScrollWebView) view, null, url, referer);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // True when the navigation was not started by a user gesture (redirect or unknown hit target)
        boolean isRedirect;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request != null) {
            // For example, a tapped link gives hasGesture true and so isRedirect false, while a
            // server redirect or a navigation started by script gives true.
            isRedirect = request.isRedirect() || !request.hasGesture();
        } else {
            // Before API 24 a hit test stands in for the gesture check. A missing result or
            // UNKNOWN_TYPE means no tapped element, so the load counts as a redirect; a null view
            // gives false.
            isRedirect = view != null && (view.getHitTestResult() == null || (view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE));
        }
        String url = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            url = request.getUrl().toString();
        }
        // The delegate's int result goes unchanged to the listener, whose answer becomes the
        // return value; true stops the WebView from loading the URL itself.
        int overrideFlow = chrome.onNavigationRequested((FastScrollWebView) view, url, isRedirect, false);
        return overrideListener.shouldOverride((FastScrollWebView) view, request, url, overrideFlow);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This uses the same hit-test check as the pre-API 24 branch above.
        boolean isRedirect = view != null && (view.getHitTestResult() == null || (view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE));
        int overrideFlow = chrome.onNavigationRequested((FastScrollWebView) view, url, isRedirect, false);
        return overrideListener.shouldOverride((FastScrollWebView) view, null, url, overrideFlow);
    }
}
