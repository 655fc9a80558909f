/*
 * Turns page events from a tab's FastScrollWebView into calls on a NavigationListener that carries
 * progress, URL, title and certificate. loadingStates maps each tab id to whether its last started
 * or finished page was internal, and onLoadProgressChanged reads it to report 100 for internal
 * pages. Most updates are sent only for the shown or primary view, while onLoadingEnded also fires
 * for tabs that are not shown. Favicons and touch icons are saved on a background thread.
 */
package app.browser.webclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

import app.browser.url.UrlHelper;
import app.flags.ReaderSettings;
import app.pages.PackageUtils;
import app.util2.FaviconStore;
import app.util2.IconCache;
import app.util2.UiThreads;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

public class NavigationStateClient extends ChromeClientDelegate {
    public final ReaderSettings settings;
    public final NavigationListener listener;
    public final HashMap<Integer, Boolean> loadingStates = new HashMap<>();

    public interface NavigationListener {
        void onTabSelected(FastScrollWebView view);
        void onProgress(int progress);
        void onLoadingEnded(int tabId);
        void onUrlChanged(String newUrl);
        void onPageInfo(String title, String url, SslCertificate sslCertificate);
        void onPageFinished(String title, String url);
    }

    public NavigationStateClient(ReaderSettings settings, NavigationListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public void onPageLoadStarted(FastScrollWebView view, String url) {
        boolean isInternal = PackageUtils.isInternalUrl(view.getContext(), url);
        loadingStates.put(view.getTabId(), isInternal);
    }

    @Override
    public void onPageProgress(FastScrollWebView view, int f) {
        // The lowest bit of f marks the primary view: f = 3 continues below, while f = 2 only
        // reports onLoadingEnded.
        boolean isPrimary = (f & 1) == 1;
        if (view == null) {
            // A null view with the bit set passes null to onTabSelected, and nothing else is
            // reported.
            if (isPrimary) listener.onTabSelected(null);
            return;
        }
        listener.onLoadingEnded(view.getTabId());
        if (!isPrimary) return;
        listener.onTabSelected(view);
        String url = view.getUrl();
        String title = view.getTitle();
        SslCertificate sslCertificate = view.getCertificate();
        boolean isInternal = PackageUtils.isInternalUrl(view.getContext(), url);
        listener.onUrlChanged(url);
        // Internal pages show full progress instead of the WebView's own value.
        listener.onProgress(isInternal ? 100 : view.getProgress());
        if (!TextUtils.isEmpty(title)) {
            listener.onPageInfo(title, url, sslCertificate);
        } else if (!isInternal && !TextUtils.isEmpty(url)) {
            listener.onPageInfo(url, url, sslCertificate);
        }
    }

    @Override
    public void onPageStarted(FastScrollWebView view, String url) {
        view.setVisibility(View.VISIBLE);
        // startsWith("http") also matches https; the white background is set only when auto flip
        // is on and the view is not fullscreen.
        if (url != null && url.startsWith("http") && settings.isAutoFlip() && !settings.isFullscreen()) {
            view.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onPageFinished(FastScrollWebView view, String url, Bitmap favicon) {
        boolean isInternal = PackageUtils.isInternalUrl(view.getContext(), url);
        loadingStates.put(view.getTabId(), isInternal);
        if (view.isShown()) {
            // The view is hidden only for non-empty, non-internal URLs while animation,
            // hyphenation and letter spacing are all on; the URL is reported either way.
            boolean keepHidden = !TextUtils.isEmpty(url) && !isInternal && settings.isAnimating() && settings.isHyphenation() && settings.getReadingFlags().isLetterSpaced();
            if (keepHidden) {
                view.setVisibility(View.GONE);
            }
            listener.onUrlChanged(url);
        }
        if (isInternal) return;
        listener.onLoadingEnded(view.getTabId());
    }

    @Override
    public void onLoadProgressChanged(FastScrollWebView view, int progress) {
        if (!view.isShown()) return;
        // internal pages always report full progress
        int loadingEnd = loadingStates.get(view.getTabId()) == Boolean.FALSE ? progress : 100;
        // A tab with no entry yields null, which is not Boolean.FALSE, so it also reports 100;
        // only a tab recorded as non-internal passes its real progress, such as 40.
        listener.onProgress(loadingEnd);
    }

    @Override
    public void onIconReceived(FastScrollWebView view, Bitmap icon) {
        listener.onLoadingEnded(view.getTabId());
        if (icon == null) return;
        Context context = view.getContext();
        String url = view.getUrl();
        // Context and URL are read on the calling thread, so the background task does not query
        // the view.
        UiThreads.runInBackground(() -> FaviconStore.saveFavicon(context, url, icon));
    }

    @Override
    public void onTitleReceived(FastScrollWebView view, String title) {
        String url = view.getUrl();
        if (view.isShown()) {
            SslCertificate cert = view.getCertificate();
            listener.onPageInfo(title, url, cert);
        }
        listener.onPageFinished(title, url);
        listener.onLoadingEnded(view.getTabId());
    }

    @Override
    public void onTouchIconReceived(FastScrollWebView view, String iconUrl, boolean precomposed) {
        // Icon URLs containing favicon.ico and pages loaded from file URIs are not cached.
        if (iconUrl.contains("favicon.ico")) return;
        String url = view.getUrl();
        if (UrlHelper.instance.isFileUri(url)) return;
        String iconPath = IconCache.getIconDirectory(view.getContext());
        UiThreads.runInBackground(() -> IconCache.saveIconFromUrl(iconPath, iconUrl, url));
    }
}
