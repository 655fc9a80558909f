/*
 * Keeps one tab's FastScrollWebView together with a Bundle of its saved state, so the view can be
 * destroyed and later rebuilt at the same history and scroll position. getWebView builds the view
 * through the WebViewCreator on first use and restores the Bundle into it. captureState refreshes
 * the Bundle from a live view. saveAndRelease captures before destroying, while recycle destroys
 * without capturing.
 */
package app.webview.ui;

import android.os.Bundle;
import android.webkit.WebBackForwardList;

import java.lang.ref.WeakReference;

import app.webview.util.WebViewHelper;

public class WebViewStateHolder {

    public interface WebViewCreator {

        FastScrollWebView createView();
        void onRestored(final FastScrollWebView webView, final String url);
    }

    public final WebViewCreator creator;
    public FastScrollWebView webView;
    public Bundle state = new Bundle();
    public long lastAccessTime = 0;

    public final int webViewId;

    public WebViewStateHolder(final int webViewId, final WebViewCreator creator) {

        this.webViewId = webViewId;
        this.creator = creator;
    }

    public FastScrollWebView getWebView() {

        if(this.webView != null) {

            return this.webView;
        }

        this.webView = createWebView();
        // The id is set before restoreState runs.
        this.webView.setId(webViewId);

        restoreState();

        return this.webView;
    }

    public final FastScrollWebView createWebView() {

        return creator.createView();
    }

    public final void releaseWebView() {

        if(this.webView == null) {

            return;
        }

        WebViewHelper.destroyWebView(this.webView);
        this.webView = null;
    }

    public FastScrollWebView peekWebView() {

        return this.webView;
    }

    public long getLastAccessTime() {

        return lastAccessTime;
    }

    public Bundle getState() {

        // With a live view the Bundle is recaptured first, so callers always get current state.
        if(this.webView != null) {

            captureState();
        }

        return state;
    }

    public String getUrl() {

        // A live view takes precedence over the saved url entry.
        if(this.webView != null) {

            return this.webView.getUrl();
        }
        else if(this.state != null) {

            return this.state.getString("url", null);
        }

        return null;
    }

    public boolean isReleased() {

        return (this.webView == null);
    }

    // 强杀
    public void recycle() {

        // Skips captureState, so any changes since the last capture are lost.
        releaseWebView();
    }

    public void saveAndRelease() {

        if(this.webView == null) {

            return;
        }

        captureState();

        releaseWebView();
    }

    public final void restoreState() {

        if(this.webView == null) {

            return;
        }

        // With nothing saved, the creator is told the URL is null and nothing loads.
        if(state.isEmpty()) {

            creator.onRestored(this.webView, null);
            return;
        }

        WebBackForwardList wbfl = this.webView.restoreState(state);

        String url = null;

        if(wbfl != null && wbfl.getCurrentItem() != null) {

            url = wbfl.getCurrentItem().getUrl();
        }

        boolean needLoad = false;

        // When the restored history has no current URL, the separately saved url is loaded
        // instead.
        if(url == null || url.isEmpty()) {

            url = state.getString("url");

            if(url != null && !url.isEmpty()) {

                needLoad = true;
            }
        }

        creator.onRestored(this.webView, url);

        if(needLoad) {

            this.webView.loadUrl(url);
        }

        final long scrollPosition = state.getLong("scroll", 0);

        // Scroll is restored after a delay of 500 ms when a load was started, or 100 ms otherwise.
        // It is skipped if the page is already more than 1000 px down or the view has been
        // collected.
        if(scrollPosition != 0) {

            WeakReference<FastScrollWebView> webViewHolder = new WeakReference<>(this.webView);

            this.webView.postDelayed(new Runnable() {

                @Override
                public void run() {

                    FastScrollWebView _s = webViewHolder.get();

                    if(_s == null) {

                        return;
                    }

                    int _y = _s.getScrollY();

                    if(_y > 1000) {

                        return;
                    }

                    // low 32 bits hold x, high 32 bits hold y
                    _s.scrollTo((int)scrollPosition, (int)(scrollPosition >>> 32));
                }

            }, needLoad ? 500 : 100);
        }
    }

    public final void captureState() {

        if(this.webView == null) {

            return;
        }

        // Cleared first so that keys from an earlier capture do not survive.
        state.clear();
        this.webView.saveState(state);

        String url = this.webView.getUrl();

        if(url != null && !url.isEmpty()) {

            state.putString("url", url);
        }

        // x goes in the low 32 bits and y in the high 32. For x 0 and y 1200 the value is
        // 5153960755200, which restoreState unpacks with (int) and >>> 32. A zero value is not
        // stored, and restoreState reads its absence as no scroll.
        long scrollPosition = (this.webView.getScrollX() | ((long)this.webView.getScrollY() << 32));

        if(scrollPosition != 0) {

            state.putLong("scroll", scrollPosition);
        }
    }

    public void setLastAccessTime(long lastAccessTime) {

        this.lastAccessTime = lastAccessTime;
    }

    /**
     * Replaces the saved state and destroys any live view, so the next getWebView rebuilds from
     * the new Bundle.
     */
    public void setState(final Bundle state) {

        this.state = state;

        releaseWebView();
    }
}
