/*
 * Forwards the WebView's file-chooser requests to a FileChooserCallbacks given at construction.
 * The multi-file request, with its FileChooserParams, goes to chooseFiles, and the single-Uri
 * request goes to chooseFile.
 */
package app.browser.webclient;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

public class FileChooserClient extends ChromeClientDelegate {
    public final FileChooserCallbacks callbacks;

    public FileChooserClient(FileChooserCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public boolean onShowFileChooser(FastScrollWebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Below API 21 this returns false without calling the callbacks, so the request is not
        // taken over here.
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        callbacks.chooseFiles(filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public boolean onOpenFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // Forwarded for any acceptType and capture; neither value is passed on.
        callbacks.chooseFile(uploadFile);
        return true;
    }

    public interface FileChooserCallbacks {
        boolean chooseFiles(ValueCallback<Uri[]> uploadFile, WebChromeClient.FileChooserParams fileChooserParams);

        void chooseFile(ValueCallback<Uri> uploadFile);
    }
}
