/*
 * Combines any number of ChromeClientDelegate instances behind one delegate and asks them in the
 * order addClient added them. Callbacks that return a value stop at the first client that answers:
 * true for the boolean hooks, non-zero for onNavigationRequested, or non-null for
 * onInterceptRequest and getVideoLoadingView. If no client answers, the ChromeClientDelegate
 * default of false, 0 or null comes back. Void callbacks go to every client. The client list is
 * created on the first addClient and set back to null by clearClients, so every method first
 * checks hasNoClients, which covers both null and empty.
 */
package app.webchrome;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.webview.ui.FastScrollWebView;

import java.util.ArrayList;
import java.util.List;

public class ChromeClientChain extends ChromeClientDelegate {

    /**
     * Insertion order decides who is asked first.
     */
    public List<ChromeClientDelegate> clients = null;


    @Override
    public boolean onShowFileChooser(FastScrollWebView r, ValueCallback<Uri[]> magicFilePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {



        // With no clients the base false is returned, leaving the file chooser to the adapter's
        // caller as not taken.
        if (hasNoClients()) return super.onShowFileChooser(r, magicFilePathCallback, fileChooserParams);

        for (ChromeClientDelegate c : clients) {
            // The first client returning true has taken the callback, and later clients are not
            // asked.
            if (c.onShowFileChooser(r, magicFilePathCallback, fileChooserParams)) {

                return true;
            }
        }

        return super.onShowFileChooser(r, magicFilePathCallback, fileChooserParams);
    }


    @Override
    public void onPageLoadStarted(FastScrollWebView webView, String url) {


        // These three page notifications call the empty base method only when there are no
        // clients. Otherwise every client is called, and none can stop the others.
        if (hasNoClients()) {
            super.onPageLoadStarted(webView, url);
            return;
        }

        for (ChromeClientDelegate c : clients) {
            c.onPageLoadStarted(webView, url);
        }
    }

    @Override
    public void onPageReady(FastScrollWebView tab) {
        if (hasNoClients()) {
            super.onPageReady(tab);
            return;
        }

        for (ChromeClientDelegate c : clients) {
            c.onPageReady(tab);
        }
    }

    @Override
    public void onPageProgress(FastScrollWebView w, int p) {
        if (hasNoClients()) {
            super.onPageProgress(w, p);
            return;
        }

        for (ChromeClientDelegate c : clients) {
            c.onPageProgress(w, p);
        }
    }

    @Override
    public int onNavigationRequested(FastScrollWebView view, String url,
                                     boolean isDialog, boolean hasGesture) {
        if (hasNoClients())
            return super.onNavigationRequested(view, url, isDialog, hasGesture);
        for (ChromeClientDelegate c :
                clients) {
            // Example: clients returning 0, 2 and 5 in turn give 2, and the third client is never
            // asked; if all return 0, the base 0 comes back.
            int rez = c.onNavigationRequested(view, url, isDialog, hasGesture);
            if (rez != 0) {
                return rez;
            }
        }

        return super.onNavigationRequested(view, url, isDialog, hasGesture);
    }

    @Override
    public WebResourceResponse onInterceptRequest(FastScrollWebView browser, WebResourceRequest request, String language, String url) {
        if (hasNoClients()) return super.onInterceptRequest(browser, request, language, url);

        for (ChromeClientDelegate c :
                clients) {
            WebResourceResponse rez = c.onInterceptRequest(browser, request, language, url);
            // The first non-null response answers the request, and later clients never see it.
            if (rez != null) {
                return rez;
            }
        }

        return super.onInterceptRequest(browser, request, language, url);
    }

    public void addClient(ChromeClientDelegate c) {
        // Null is ignored. The same client may be added twice, and broadcasts then reach it twice.
        if (c == null) {
            return;
        }
        if (clients == null) {
            clients = new ArrayList<>();
        }
        clients.add(c);
    }

    /**
     * True both before any addClient and after clearClients; it is final, so subclasses cannot
     * change this guard.
     */
    public final boolean hasNoClients() {
        return clients == null || clients.isEmpty();
    }

    public void clearClients() {
        if (clients == null) {
            return;
        }
        // Adding or clearing from inside a callback while one of the loops here runs changes the
        // list under its iterator, and ArrayList then throws ConcurrentModificationException.
        clients.clear();
        clients = null;
    }


    @Override
    public View getVideoLoadingView() {
        if (hasNoClients()) return super.getVideoLoadingView();
        for (ChromeClientDelegate c : clients) {
            View rez = c.getVideoLoadingView();
            // The first non-null view wins; if every client gives null, the base null is returned.
            if (rez != null) {
                return rez;
            }
        }

        return super.getVideoLoadingView();
    }

    @Override
    public boolean onCloseWindowRequested(FastScrollWebView W) {
        // Close, console, window-creation and form-post requests all stop at the first client
        // returning true.
        if (hasNoClients()) return super.onCloseWindowRequested(W);
        for (ChromeClientDelegate c : clients) {
            if (c.onCloseWindowRequested(W)) {
                return true;
            }
        }

        return super.onCloseWindowRequested(W);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage  lineNumber) {
        if (hasNoClients()) return super.onConsoleMessage(lineNumber);
        for (ChromeClientDelegate c : clients) {
            if (c.onConsoleMessage(lineNumber)) {
                return true;
            }
        }

        return super.onConsoleMessage(lineNumber);
    }

    @Override
    public boolean onConsoleMessageLegacy(String message, int lineNumber, String sourceID) {
        if (hasNoClients()) return super.onConsoleMessageLegacy(message, lineNumber, sourceID);
        for (ChromeClientDelegate c : clients) {
            if (c.onConsoleMessageLegacy(message, lineNumber, sourceID)) {
                return true;
            }
        }

        return super.onConsoleMessageLegacy(message, lineNumber, sourceID);
    }

    @Override
    public boolean onCreateWindowRequested(FastScrollWebView W, boolean isDialog, boolean userGesture, Message resultMsg) {
        // resultMsg goes unchanged to each client asked, until one returns true.
        if (hasNoClients()) return super.onCreateWindowRequested(W, isDialog, userGesture, resultMsg);
        for (ChromeClientDelegate c : clients) {
            if (c.onCreateWindowRequested(W, isDialog, userGesture, resultMsg)) {
                return true;
            }
        }

        return super.onCreateWindowRequested(W, isDialog, userGesture, resultMsg);
    }

    @Override
    public boolean onFormPostRequested(FastScrollWebView W, Message dontResend, Message resend) {
        if (hasNoClients()) return super.onFormPostRequested(W, dontResend, resend);
        for (ChromeClientDelegate c : clients) {
            if (c.onFormPostRequested(W, dontResend, resend)) {
                return true;
            }
        }

        return super.onFormPostRequested(W, dontResend, resend);
    }

    @Override
    public boolean onGeolocationPromptHidden() {
        // Geolocation hooks stop at the first client returning true. ChromeClientAdapter discards
        // the result because the platform callbacks are void.
        if (hasNoClients()) return super.onGeolocationPromptHidden();
        for (ChromeClientDelegate c : clients) {
            if (c.onGeolocationPromptHidden()) {
                return true;
            }
        }

        return super.onGeolocationPromptHidden();
    }

    @Override
    public boolean onGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (hasNoClients()) return super.onGeolocationPrompt(origin, callback);
        for (ChromeClientDelegate c : clients) {
            if (c.onGeolocationPrompt(origin, callback)) {
                return true;
            }
        }

        return super.onGeolocationPrompt(origin, callback);
    }

    @Override
    public boolean onHideVideo() {
        if (hasNoClients()) return super.onHideVideo();
        for (ChromeClientDelegate c : clients) {
            if (c.onHideVideo()) {
                return true;
            }
        }

        return super.onHideVideo();
    }

    @Override
    public boolean onJsAlertShown(FastScrollWebView w, String url, String message, JsResult result) {
        // All four JavaScript dialog hooks follow one rule: the first client returning true owns
        // result. If none does, false is returned, and through ChromeClientAdapter that false
        // reaches the WebView.
        if (hasNoClients()) return super.onJsAlertShown(w, url, message, result);
        for (ChromeClientDelegate c : clients) {
            if (c.onJsAlertShown(w, url, message, result)) {
                return true;
            }
        }

        return super.onJsAlertShown(w, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnloadShown(FastScrollWebView w, String url, String message, JsResult result) {
        if (hasNoClients()) return super.onJsBeforeUnloadShown(w, url, message, result);
        for (ChromeClientDelegate c : clients) {
            if (c.onJsBeforeUnloadShown(w, url, message, result)) {
                return true;
            }
        }

        return super.onJsBeforeUnloadShown(w, url, message, result);
    }

    @Override
    public boolean onJsConfirmShown(FastScrollWebView w, String url, String message, JsResult result) {
        if (hasNoClients()) return super.onJsConfirmShown(w, url, message, result);
        for (ChromeClientDelegate c : clients) {
            if (c.onJsConfirmShown(w, url, message, result)) {
                return true;
            }
        }

        return super.onJsConfirmShown(w, url, message, result);
    }

    @Override
    public boolean onJsPromptShown(FastScrollWebView w, String url, String message, String defaultValue, JsPromptResult result) {
        if (hasNoClients()) return super.onJsPromptShown(w, url, message, defaultValue, result);
        for (ChromeClientDelegate c : clients) {
            if (c.onJsPromptShown(w, url, message, defaultValue, result)) {
                return true;
            }
        }

        return super.onJsPromptShown(w, url, message, defaultValue, result);
    }

    @Override
    public void onPageStarted(FastScrollWebView w, String url) {
        // Unlike the page notifications above, this calls the empty base method first and then
        // every client, whether or not any exist.
        super.onPageStarted(w, url);
        if (hasNoClients()) return;
        for (ChromeClientDelegate c : clients) {
            c.onPageStarted(w, url);
        }
    }

    @Override
    public void onPageFinished(FastScrollWebView w, String url, Bitmap favicon) {
        // Base first, then each client in order, each with the same url and favicon.
        super.onPageFinished(w, url, favicon);
        if (hasNoClients()) return;
        for (ChromeClientDelegate c : clients) {
            c.onPageFinished(w, url, favicon);
        }
    }

    @Override
    public boolean onPermissionRequested(PermissionRequest request) {
        // Permission requests and their cancellation stop at the first client returning true.
        // ChromeClientAdapter drops the final result, since both platform callbacks are void.
        if (hasNoClients()) return super.onPermissionRequested(request);
        for (ChromeClientDelegate c : clients) {
            if (c.onPermissionRequested(request)) {
                return true;
            }
        }

        return super.onPermissionRequested(request);
    }

    @Override
    public boolean onPermissionRequestCanceled(PermissionRequest request) {
        if (hasNoClients()) return super.onPermissionRequestCanceled(request);
        for (ChromeClientDelegate c : clients) {
            if (c.onPermissionRequestCanceled(request)) {
                return true;
            }
        }

        return super.onPermissionRequestCanceled(request);
    }

    @Override
    public void onLoadProgressChanged(FastScrollWebView w, int newProgress) {
        // Every client sees every progress value; no client can hide an update from later ones.
        super.onLoadProgressChanged(w, newProgress);
        if (hasNoClients()) return;
        for (ChromeClientDelegate c : clients) {
            c.onLoadProgressChanged(w, newProgress);
        }
    }

    @Override
    public boolean onHttpAuthRequested(FastScrollWebView w, HttpAuthHandler handler, String host, String realm) {
        // Auth, network error and SSL error hooks each stop at the first client returning true,
        // and return false otherwise.
        if (hasNoClients()) return super.onHttpAuthRequested(w, handler, host, realm);
        for (ChromeClientDelegate c : clients) {
            if (c.onHttpAuthRequested(w, handler, host, realm)) {
                return true;
            }
        }

        return super.onHttpAuthRequested(w, handler, host, realm);
    }

    @Override
    public void onIconReceived(FastScrollWebView w, Bitmap icon) {
        // Base first, then each client receives the same Bitmap instance.
        super.onIconReceived(w, icon);
        if (hasNoClients()) return;
        for (ChromeClientDelegate c : clients) {
            c.onIconReceived(w, icon);
        }
    }

    @Override
    public boolean onReceivedError(FastScrollWebView w, int errorCode, String description, String failingUrl) {
        if (hasNoClients()) return super.onReceivedError(w, errorCode, description, failingUrl);
        for (ChromeClientDelegate c : clients) {
            if (c.onReceivedError(w, errorCode, description, failingUrl)) {
                return true;
            }
        }

        return super.onReceivedError(w, errorCode, description, failingUrl);
    }

    @Override
    public boolean onSslErrorReceived(FastScrollWebView w, SslErrorHandler handler, SslError error) {
        if (hasNoClients()) return super.onSslErrorReceived(w, handler, error);
        for (ChromeClientDelegate c : clients) {
            if (c.onSslErrorReceived(w, handler, error)) {
                return true;
            }
        }

        return super.onSslErrorReceived(w, handler, error);
    }

    @Override
    public void onTitleReceived(FastScrollWebView w, String title) {
        // Title and touch-icon notifications follow the same order as onPageStarted: base first,
        // then all clients.
        super.onTitleReceived(w, title);
        if (hasNoClients()) return;
        for (ChromeClientDelegate c : clients) {
            c.onTitleReceived(w, title);
        }
    }

    @Override
    public void onTouchIconReceived(FastScrollWebView w, String url, boolean precomposed) {
        super.onTouchIconReceived(w, url, precomposed);
        if (hasNoClients()) return;
        for (ChromeClientDelegate c : clients) {
            c.onTouchIconReceived(w, url, precomposed);
        }
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Stops at the first client returning true. When this chain is ChromeClientAdapter's
        // delegate, both platform onShowCustomView overloads arrive here, and the adapter ignores
        // the result.
        if (hasNoClients()) return super.onShowCustomView(view, callback);
        for (ChromeClientDelegate c : clients) {
            if (c.onShowCustomView(view, callback)) {
                return true;
            }
        }

        return super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onOpenFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Reached from all three openFileChooser forms of ChromeClientAdapter, with null for any
        // argument the shorter forms lack.
        if (hasNoClients()) return super.onOpenFileChooser(uploadMsg, acceptType, capture);
        for (ChromeClientDelegate c : clients) {
            if (c.onOpenFileChooser(uploadMsg, acceptType, capture)) {
                return true;
            }
        }

        return super.onOpenFileChooser(uploadMsg, acceptType, capture);
    }
}
