/*
 * Holds the hooks that ChromeClientAdapter and ChromeClientChain call, each with a do-nothing
 * default. The boolean hooks return false, onNavigationRequested returns 0, onInterceptRequest and
 * getVideoLoadingView return null, and the void hooks are empty. A subclass overrides only the
 * hooks it needs, and ChromeClientChain reads these defaults as "not handled" and moves on to its
 * next client.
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

public class ChromeClientDelegate {




    /**
     * An override returning true takes on calling magicFilePathCallback; false lets the chain ask
     * its next client.
     */
    public boolean onShowFileChooser(FastScrollWebView r, ValueCallback<Uri[]> magicFilePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }


    /**
     * Hooks that return nothing, such as this one, are called on every client of a chain, so no
     * override can stop the rest.
     */
    public void onPageLoadStarted(FastScrollWebView webView, String url) {
    }


    public void onPageReady(FastScrollWebView tab) {
    }


    public void onPageProgress(FastScrollWebView w, int p) {
    }


    /**
     * 0 means no answer; the chain returns the first non-zero value any client gives.
     */
    public int onNavigationRequested(FastScrollWebView view, String url,
                                     boolean isDialog, boolean hasGesture) {
        return 0;
    }


    /**
     * null means no substitute response; a non-null one from any client ends the chain's search.
     */
    public WebResourceResponse onInterceptRequest(final FastScrollWebView browser,
                                                  final WebResourceRequest request,
                                                  final String language,
                                                  final String url
    ) {
        return null;
    }


    public View getVideoLoadingView() {

        return null;

    }


    public boolean onCloseWindowRequested(FastScrollWebView W) {
        return false;

    }


    public boolean onConsoleMessage(ConsoleMessage lineNumber) {
        return false;

    }


    public boolean onConsoleMessageLegacy(String message, int lineNumber, String sourceID) {

        return false;
    }


    /**
     * An override returning true is answering the new-window request and must deliver the window
     * through resultMsg.
     */
    public boolean onCreateWindowRequested(FastScrollWebView W, boolean isDialog, boolean userGesture, Message resultMsg) {
        return false;
    }


    public boolean onFormPostRequested(FastScrollWebView W, Message dontResend, Message resend) {
        return false;

    }


    public boolean onGeolocationPromptHidden() {

        return false;

    }


    public boolean onGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {

        return false;

    }


    public boolean onHideVideo() {

        return false;

    }


    /**
     * false for the JavaScript dialog hooks leaves result untouched, either for a later client or
     * for the WebView.
     */
    public boolean onJsAlertShown(FastScrollWebView w, String url, String message, JsResult result) {
        return false;

    }


    public boolean onJsBeforeUnloadShown(FastScrollWebView w, String url, String message, JsResult result) {
        return false;

    }

    public boolean onJsConfirmShown(FastScrollWebView w, String url, String message, JsResult result) {


        return false;

    }


    public boolean onJsPromptShown(FastScrollWebView w, String url, String message, String defaultValue, JsPromptResult result) {
        return false;

    }


    public void onPageStarted(FastScrollWebView w, String url) {


    }


    public void onPageFinished(FastScrollWebView w, String url, Bitmap favicon) {


    }


    public boolean onPermissionRequested(PermissionRequest request) {

        return false;

    }


    public boolean onPermissionRequestCanceled(PermissionRequest request) {

        return false;

    }


    public void onLoadProgressChanged(FastScrollWebView w, int newProgress) {


    }


    public boolean onHttpAuthRequested(FastScrollWebView w, HttpAuthHandler handler, String host, String realm) {

        return false;

    }


    public void onIconReceived(FastScrollWebView w, Bitmap icon) {

    }


    public boolean onReceivedError(FastScrollWebView w, int errorCode, String description, String failingUrl) {


        return false;

    }


    public boolean onSslErrorReceived(FastScrollWebView w, SslErrorHandler handler, SslError error) {


        return false;

    }


    public void onTitleReceived(FastScrollWebView w, String title) {


    }


    public void onTouchIconReceived(FastScrollWebView w, String url, boolean precomposed) {


    }


    /**
     * ChromeClientAdapter ignores this result because the platform method is void, but a chain
     * still stops at the first true.
     */
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {


        return false;

    }


    public boolean onOpenFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

        return false;

    }
}
