/*
 * Tracks a color per page URL in ThemeColorStore and reports it to a ThemeColorListener when the
 * view is shown. For non-internal pages, fetchThemeColor schedules a read of the view's color
 * through WebViewHelper 200 ms later, falling back to a theme attribute, then stores and applies
 * the result. The fetch runs on page start, and again late in loading while the stored color is
 * still 0. Internal pages report 0.
 */
package app.browser.webclient;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

import app.browser.ThemeColorStore;
import app.browser.url.UrlHelper;
import app.flags.ReaderSettings;
import app.pages.PackageUtils;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ThemeUtils;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;
import app.webview.util.WebViewHelper;

import mark.viz.gp.R;

public class ThemeColorClient extends ChromeClientDelegate {
    public final ThemeColorStore colorStore;
    public final ReaderSettings settings;
    public final ThemeColorListener listener;

    public interface ThemeColorListener {
        void onThemeColor(int color);
    }

    public ThemeColorClient(ThemeColorStore colorStore, ReaderSettings settings, ThemeColorListener listener) {
        this.colorStore = colorStore;
        this.settings = settings;
        this.listener = listener;
    }

    private void applyThemeColor(WeakReference<FastScrollWebView> viewRef, String url) {
        FastScrollWebView view = viewRef.get();
        // The weak reference lets the view be collected before the delayed task runs, in which
        // case the task does nothing.
        if (view == null) return;
        int primaryColor = WebViewHelper.getViewColor(view);
        if (primaryColor == 0)
            primaryColor = ThemeUtils.resolveThemeData(view.getContext(), R.attr.attr001c);
        colorStore.setColor(url, primaryColor);
        view.setAccentColor(primaryColor);
        if (view.isShown()) listener.onThemeColor(primaryColor);
    }

    @Override
    public void onPageProgress(FastScrollWebView view, int flags) {
        // Only a view whose flags have the lowest bit set updates the listener.
        if (view == null || (flags & 1) != 1)
            return;
        String url = view.getUrl();
        if (PackageUtils.isInternalUrl(view.getContext(), url)) {
            listener.onThemeColor(0);
            return;
        }
        int color = colorStore.getColor(url, ThemeDrawables.getPrimaryColor(view.getContext()));
        listener.onThemeColor(color);
    }

    public final void fetchThemeColor(final FastScrollWebView view, final String url) {
        // Returns early while settings report animating, or when the store already has an entry
        // for the URL.
        if (view == null || url == null || url.isEmpty() || settings.isAnimating() || colorStore.hasColor(url))
            return;
        // View-source pages take the theme primary color at once, and nothing is stored for them.
        if (UrlHelper.instance.isViewSourceUrl(url)) {
            int primaryColor = ThemeDrawables.getPrimaryColor(view.getContext());
            view.setAccentColor(primaryColor);
            if (view.isShown()) listener.onThemeColor(primaryColor);
            return;
        }
        // A 0 entry is stored before the delayed read; onLoadProgressChanged and onPageFinished
        // treat 0 as no color yet.
        colorStore.setColor(url, 0);
        WeakReference<FastScrollWebView> viewRef = new WeakReference<>(view);
        view.postDelayed(() -> applyThemeColor(viewRef, url), 200);
    }

    @Override
    public void onPageStarted(FastScrollWebView view, String url) {
        if (!PackageUtils.isInternalUrl(view.getContext(), url)) {
            fetchThemeColor(view, url);
        }
    }

    @Override
    public void onPageFinished(FastScrollWebView view, String url, Bitmap favicon) {
        int primaryColor;
        if (PackageUtils.isInternalUrl(view.getContext(), url)) {
            primaryColor = 0;
            view.setAccentColor(primaryColor);
        } else {
            primaryColor = colorStore.getColor(url, 0);
            // A stored 0 means no color yet, so the listener gets the theme primary color while
            // the view's accent is left unchanged.
            if (primaryColor == 0) {
                primaryColor = ThemeDrawables.getPrimaryColor(view.getContext());
            } else {
                view.setAccentColor(primaryColor);
            }
        }
        if (view.isShown()) listener.onThemeColor(primaryColor);
    }

    @Override
    public void onLoadProgressChanged(final FastScrollWebView view, int newProgress) {
        // Only progress from 71 to 100 triggers a retry: 80 does and 70 does not.
        if (newProgress <= 70 || newProgress > 100) return;
        String url = view.getUrl();
        if (PackageUtils.isInternalUrl(view.getContext(), url)) return;
        int color = colorStore.getColor(url, 0);
        if (color != 0) return;
        fetchThemeColor(view, url);
    }
}
