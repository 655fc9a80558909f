/*
 * Blocks WebView loads of local files that resolve inside the app's own data directory, unless
 * their extension is on an allow list. onInterceptRequest handles file URIs here and passes every
 * other URI to the superclass delegate. It fills dataDirPath lazily through initDataDir, then
 * compares canonical paths with isOutsideDataDir. A match gets an empty text/plain response.
 */
package app.browser.webclient;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.browser.url.UrlHelper;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DataDirGuardClient extends ChromeClientDelegate {

    /**
     * Canonical path of the data directory, null until initDataDir first runs; isOutsideDataDir
     * needs it set, because String.startsWith throws on a null argument.
     */
    public String dataDirPath = null;
    /**
     * The extension from UrlHelper is matched exactly against these lowercase entries.
     */
    public final static Set<String> allowedExtensions = new HashSet<>(Arrays.asList("html", "htm", "css", "png", "js", "mht", "pdf", "jpg", "jpeg", "ttf", "otf", "woff", "woff2"));

    // File requests into the app's own data directory get an empty response,
    // unless the file has one of the allowed extensions.
    @Override
    public WebResourceResponse onInterceptRequest(final FastScrollWebView view, WebResourceRequest request, String requestUri, String requestPath) {
        if (UrlHelper.instance.isFileUri(requestUri)) {
            String requestFileExtension = UrlHelper.instance.getFileExtension(requestUri);
            if (requestFileExtension == null || requestFileExtension.isEmpty() || !allowedExtensions.contains(requestFileExtension)) {
                File initialFile;
                initDataDir(view.getContext());
                // WebResourceRequest.getUrl exists from API 21, so older versions or a null
                // request parse the raw URI string instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
                    initialFile = new File(request.getUrl().getPath());
                } else {
                    initialFile = new File(Uri.parse(requestUri).getPath());
                }
                if (!isOutsideDataDir(initialFile)) {
                    InputStream emptyStream = new ByteArrayInputStream("".getBytes());
                    return new WebResourceResponse("text/plain", "UTF-8", emptyStream);
                }
            }
            // Null means no substitute response; file URIs never reach the superclass.
            return null;
        } else {
            return super.onInterceptRequest(view, request, requestUri, requestPath);
        }
    }

    public final String canonicalPathOf(File file) {
        try {
            // The canonical form resolves '..' segments and symbolic links, so a path cannot reach
            // the data directory under another spelling; if it fails, the absolute path is used.
            return file.getCanonicalPath();
        } catch (Exception ex) {
            return file.getAbsolutePath();
        }
    }

    public final boolean isOutsideDataDir(File file) {
        return file == null || !canonicalPathOf(file).startsWith(dataDirPath);
    }

    public final void initDataDir(Context context) {
        if (dataDirPath != null)
            return;
        File dataDir;
        if (Build.VERSION.SDK_INT >= 24) {
            dataDir = context.getDataDir();
        } else {
            dataDir = context.getFilesDir().getParentFile();
            if (dataDir == null) {
                dataDir = context.getFilesDir();
            }
        }
        dataDirPath = canonicalPathOf(dataDir);
    }
}
