/*
 * Adapts the platform WebChromeClient to a ChromeClientDelegate by forwarding each overridden
 * callback to one delegate method, mostly under a different name. The WebView argument is cast to
 * FastScrollWebView, so an adapter attached to any other WebView throws ClassCastException on
 * those callbacks. Where the platform method returns a boolean or a view, the delegate's answer
 * goes back to the WebView; where it returns void, any delegate result is dropped.
 */
package app.webchrome;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webview.ui.FastScrollWebView;

public class ChromeClientAdapter extends WebChromeClient {
    public final ChromeClientDelegate delegate;

    public ChromeClientAdapter(ChromeClientDelegate clientDelegate) {
        delegate = clientDelegate;
    }


    @Override
    public Bitmap getDefaultVideoPoster() {
        // A 1x1 bitmap erased to color 0 is fully transparent, and it stands in as the poster for
        // videos that have none.
        Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        bm.eraseColor(0);
        return bm;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return delegate.getVideoLoadingView();
    }


    @Override
    public void onCloseWindow(WebView window) {
        delegate.onCloseWindowRequested((FastScrollWebView) window);
    }


    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // This legacy overload returns void, so the delegate's boolean has nowhere to go and is
        // discarded.
        delegate.onConsoleMessageLegacy(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage  lineNumber) {
        return delegate.onConsoleMessage(lineNumber);
    }


    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
        // A true result tells the WebView that a new window will be delivered through resultMsg;
        // false refuses the window.
        return delegate.onCreateWindowRequested((FastScrollWebView) view, isDialog, userGesture, resultMsg);
    }


    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPromptHidden();

    }


    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

        // The platform method is void, so the delegate's boolean is dropped. Whoever takes the
        // prompt still has to answer through callback.
        delegate.onGeolocationPrompt(origin, callback);

    }


    @Override
    public void onHideCustomView() {
        delegate.onHideVideo();

    }


    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // For this and the other JavaScript dialog hooks, true means the delegate takes charge of
        // result and must confirm or cancel it. False lets the WebView handle the dialog itself.
        return delegate.onJsAlertShown((FastScrollWebView) view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.onJsBeforeUnloadShown((FastScrollWebView) view, url, message, result);
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {


        return delegate.onJsConfirmShown((FastScrollWebView) view, url, message, result);
    }


    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate.onJsPromptShown((FastScrollWebView) view, url, message, defaultValue, result);

    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        delegate.onPermissionRequested(request);

    }


    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.onPermissionRequestCanceled(request);

    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        delegate.onLoadProgressChanged((FastScrollWebView) view, newProgress);
    }


    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.onIconReceived((FastScrollWebView) view, icon);
    }


    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.onTitleReceived((FastScrollWebView) view, title);
    }


    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.onTouchIconReceived((FastScrollWebView) view, url, precomposed);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Both custom-view overloads reach the same delegate method, so requestedOrientation is
        // not passed on.
        delegate.onShowCustomView(view, callback);

    }


    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        delegate.onShowCustomView(view, callback);

    }


    @Override
    public boolean onShowFileChooser(WebView view,
                                     ValueCallback<Uri[]> magicFilePathCallback, FileChooserParams fileChooserParams) {
        // Returning true obliges the delegate to call magicFilePathCallback later, passing null to
        // cancel.
        return delegate.onShowFileChooser((FastScrollWebView) view, magicFilePathCallback, fileChooserParams);

    }

    /**
     * Handling input event from the web page, for either a file chooser or
     * camera
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // None of these carry @Override. The shorter forms pass null for the missing acceptType
        // and capture, so all three end in one delegate call whose boolean is dropped.
        openFileChooser(uploadMsg, null, null);
    }

    /**
     * Handling input event from the web page, for either a file chooser or
     * camera
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, null);
    }

    /**
     * Handling input event from the web page, for either a file chooser or
     * camera
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

        delegate.onOpenFileChooser(uploadMsg, acceptType, capture);
    }
}
