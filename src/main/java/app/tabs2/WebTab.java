/*
 * Runs one browser tab as a stack of page entries, each a WebViewStateHolder with its own web
 * view, with currentIndex marking the shown one. A new navigation drops the entries after the
 * current one and appends a fresh entry, though some navigations load inside the current view.
 * Back and forward use the view's own history first, then step between entries. selectTab switches
 * entries, pausing the old view and releasing entries outside a small window. suspend folds the
 * stack into pendingState and activate rebuilds it.
 */
package app.tabs2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.tabs.IdGenerator;
import app.webchrome.ChromeClientAdapter;
import app.webchrome.ChromeClientDelegate;
import app.webchrome.RefererWebViewClient;
import app.webchrome.UrlOverrideListener;
import app.webview.ui.FastScrollWebView;
import app.webview.ui.WebViewStateHolder;

import java.util.ArrayList;
import java.util.List;

public class WebTab implements TabController, UrlOverrideListener {

    /**
     * urlSource may stay null, which leaves the tab with no entry until a URL is opened or state
     * is restored.
     */
    static public class Builder {
        public final int tabId;
        public Context context;
        public ChromeClientDelegate observer;
        public UrlSource urlSource = null;

        public Builder(int tabId) {
            this.tabId = tabId;
        }

        public WebTab build() {
            return new WebTab(tabId, context, observer, urlSource);
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setObserver(ChromeClientDelegate observer) {
            this.observer = observer;
            return this;
        }

        public Builder setUrlSource(UrlSource urlSource) {
            this.urlSource = urlSource;
            return this;
        }
    }

    public final int tabId;
    public final Context context;
    public final ChromeClientDelegate observer;
    /**
     * Page entries in navigation order; -1 or any out-of-range currentIndex means no current
     * entry.
     */
    public final List<WebViewStateHolder> tabs;
    public int currentIndex;
    /**
     * Set by activate and cleared by markActive; while true, suspend only releases entries and
     * getLastUsedTime reports the current time.
     */
    public boolean incognito;
    /**
     * Saved bundle awaiting activate; while non-null, suspend does nothing and saveState returns
     * it unchanged.
     */
    public Bundle pendingState;
    /**
     * Fallbacks for getUrl and getTitle while no view is current.
     */
    public String savedUrl;
    public String savedTitle;
    /**
     * Wall-clock millis recorded by markActive.
     */
    public long lastUsed;

    public WebTab(int tabId, Context context, ChromeClientDelegate observer, UrlSource preParsedUrl) {
        tabs = new ArrayList<>();
        currentIndex = -1;
        incognito = false;
        pendingState = null;
        savedUrl = null;
        savedTitle = null;
        lastUsed = 0;

        this.tabId = tabId;
        this.context = context;
        this.observer = observer;
        // A TabSnapshot with a non-empty URL is kept for activate without creating any view. Any
        // other non-null URL, even an empty one, opens an entry now, which needs context and
        // observer assigned above.
        String initialUrl = preParsedUrl == null ? null : preParsedUrl.getUrl();
        if (initialUrl != null && !initialUrl.isEmpty() && preParsedUrl instanceof TabSnapshot) {
            this.savedUrl = initialUrl;
            TabSnapshot snapshot = (TabSnapshot) preParsedUrl;
            pendingState = snapshot.getState();
            savedTitle = snapshot.getTitle();
        } else if (initialUrl != null) {
            openUrl(initialUrl);
        }
    }

    public void focusView() {
        FastScrollWebView wv = getCurrentWebView();
        if (wv != null) wv.requestFocus();
    }

    public void activate() {
        incognito = true;
        onResume();
        // restoreState runs before savedUrl is cleared because it falls back to opening savedUrl
        // when the bundle has no LIST.
        if (pendingState != null) {
            restoreState(pendingState);
            pendingState = null;
            savedUrl = null;
            savedTitle = null;
        }
    }

    /**
     * Yields one URL per entry, not one per item of each view's internal history.
     */
    public List<String> getHistoryUrls() {
        List<String> ret = new ArrayList<>();
        for (WebViewStateHolder i: tabs) {
            ret.add(i.getUrl());
        }
        return ret;
    }

    public FastScrollWebView getCurrentWebView() {
        WebViewStateHolder currentTab = currentItem();
        return currentTab == null ? null : currentTab.peekWebView();
    }

    public final void openUrl(String url) { openUrlWithFlags(url, 0);
    }

    public final void openUrlWithFlags(String url, int flags) {
        // unless skipped, the current page's url becomes the referer of the new entry
        FastScrollWebView wvCurrent = getCurrentWebView();
        String referer = null;
        if ((flags & TabFlags.FLAG_SKIP_HISTORY) == 0 && wvCurrent != null)  {
            wvCurrent.disableBackForward();
            referer = wvCurrent.getUrl();
        }
        // Later entries are dropped first, so position, the list size, equals currentIndex + 1.
        // With no current entry the list empties and position is 0.
        trimForward();
        WebViewStateHolder tab = createTabItem();
        int position = tabs.size();
        FastScrollWebView wvNew = tab.getWebView();
        tabs.add(position, tab);
        if (wvCurrent != null) wvCurrent.stopLoading();
        // A blank or null URL leaves an empty entry and reports a null URL without loading;
        // otherwise the trimmed URL loads with the referer captured above.
        String url2 = url == null ? "" : url.trim();
        if (url2.isEmpty()) {
            reportUrl(wvNew, null);
        } else {
            wvNew.setReferer(referer);
            reportUrl(wvNew, url2);
            wvNew.loadUrl(url2);
        }
        selectTab(position);
    }

    /**
     * Each entry gets an id from the shared IdGenerator and a creator that builds its view. The
     * creator passes this tab to RefererWebViewClient as its UrlOverrideListener.
     */
    public WebViewStateHolder createTabItem() {
        int id = IdGenerator.getInstance().nextId();
        return new WebViewStateHolder(id,new WebViewStateHolder.WebViewCreator () {
            @Override
            public FastScrollWebView createView() {
                FastScrollWebView wv = new FastScrollWebView(context);
                wv.setTabId(tabId);
                wv.setWebViewClient(new RefererWebViewClient(observer, WebTab.this));
                wv.setWebChromeClient(new ChromeClientAdapter(observer));
                notifyAttached(wv);
                return wv;
            }

            @Override
            public void onRestored(FastScrollWebView wv, String url) {
                reportUrl(wv, url);
            }
        });
    }

    public final void trimForward() {
        // Walks down from the end to currentIndex + 1 so each removal leaves the lower indices in
        // place, recycling each entry before removing it.
        for (int i = tabs.size() - 1; i > currentIndex; i--) {
            WebViewStateHolder tab = tabs.get(i);
            tab.recycle();
            tabs.remove(i);
        }
    }

    public final WebViewStateHolder currentItem() {
        return (currentIndex >= 0 && currentIndex < tabs.size()) ? tabs.get(currentIndex) : null;
    }

    public int getProgress() {
        WebView wv = getCurrentWebView();
        // Reports 100 without a view, so isLoading is false then.
        return wv == null ? 100 : wv.getProgress();
    }

    public final void navigateHistory(boolean isBack) {
        FastScrollWebView wv = getCurrentWebView();
        if (wv == null) return;

        // Moves to the adjacent entry only when the view's history is exhausted in that direction.
        // For example, currentIndex 2 with no back history selects entry 1, and nothing happens at
        // either end of the list.
        if ((isBack && wv.canGoBack()) || (!isBack && wv.canGoForward())) {
            if (isBack) wv.goBack(); else wv.goForward();
            return;
        }
        int newPosiion = currentIndex + (isBack ? -1 : 1);
        if (newPosiion >= 0 && newPosiion < tabs.size()) selectTab(newPosiion);
    }

    public final void suspend() {
        // Under the incognito flag the stack is kept and only non-current entries are released.
        if (pendingState != null) return;
        if (incognito) {
            trimTabs(0, 0);
            return;
        }
        // Title, URL and the bundle are captured before recycling; afterwards the getters fall
        // back to these fields and saveState returns pendingState.
        savedTitle = getTitle();
        savedUrl = getUrl();
        pendingState = saveState();
        for (WebViewStateHolder i: tabs) i.recycle();
        tabs.clear();
        currentIndex = -1;
    }

    public final void trimAroundCurrent() {
        // Keeps up to three entries before the current one and two after it.
        trimTabs(3, 2);
    }

    public final void trimTabs(int prefixSize, int suffixSize) {
        // Entries idle longer than 300000 ms on the elapsedRealtime clock are released even inside
        // the window.
        trimTabsAged(prefixSize, suffixSize, 300000);
    }

    /**
     * Releases non-current entries outside [currentIndex - prefixSize, currentIndex + suffixSize]
     * or older than limit; a limit of zero or less disables the age test. Entries stay listed and
     * are only saved and released, and already released ones are skipped. For example,
     * currentIndex 5 with 3 and 2 keeps 2 through 7 unless they are too old.
     */
    public final void trimTabsAged(int prefixSize, int suffixSize, long limit) {
        // This is the same clock selectTab and onPause use when stamping access times.
        long now = SystemClock.elapsedRealtime();
        int n = tabs.size();
        for (int i = 0; i < n; i++) {
            if (i == currentIndex) continue;
            WebViewStateHolder tab = tabs.get(i);
            boolean outside = (i < currentIndex - prefixSize || i > currentIndex + suffixSize);
            boolean tooOld = (limit > 0 && (now - tab.getLastAccessTime()) > limit);
            if (!outside && !tooOld) continue;
            if (tab.isReleased()) {
                continue;
            }
            tab.saveAndRelease();
        }
    }

    public void restoreState(Bundle bundle) {
        Parcelable[] states;
        // The API 33 overload is the typed form of the same LIST lookup.
        if (Build.VERSION.SDK_INT >= 33) {
            states = bundle.getParcelableArray("LIST", Bundle.class);
        } else {
            states = bundle.getParcelableArray("LIST");
        }
        // A missing or empty LIST, as in the empty bundle saveState returns without a view, opens
        // savedUrl as a fresh entry instead.
        if (states == null || states.length == 0) {
            if (savedUrl != null) openUrl(savedUrl);
            return;
        }
        tabs.clear();
        int defaultCur = bundle.getInt("CUR", -1);
        int index = defaultCur;
        for (int i = 0; i < states.length; i++) {
            // CUR indexes the saved array, but null states are skipped, so it is remapped to where
            // that state lands. For example, [A, null, B] with CUR 2 selects B at index 1.
            if (i == defaultCur) index = tabs.size();
            Parcelable state = states[i];
            if (state == null) continue;
            WebViewStateHolder tab = createTabItem();
            tab.setState((Bundle) state);
            tabs.add(tab);
        }
        // Clamps an out-of-range CUR, such as -1, to the nearest entry.
        index = Math.max(0, Math.min(index, tabs.size() - 1));
        selectTab(index);
    }

    public final void selectTab(int index) {
        // The outgoing entry is stamped and paused before currentIndex changes, so
        // trimAroundCurrent then centres its window on the new entry.
        boolean goingBack = index < currentIndex;
        WebViewStateHolder tab0 = currentItem();
        if (tab0 != null) tab0.setLastAccessTime(SystemClock.elapsedRealtime());
        FastScrollWebView wv0 = tab0 == null ? null : tab0.peekWebView();
        if (wv0 != null) {
            int p = wv0.getProgress();
            // An unfinished load on the outgoing view is stopped before pausing it.
            if (p < 100) wv0.stopLoading();
            wv0.pauseMedia();
            wv0.onPause();
        }
        FastScrollWebView wv = tabs.get(index).getWebView();
        currentIndex = index;
        wv.onResume();
        wv.resumeMedia();
        trimAroundCurrent();
        // Bit 1 carries the incognito field, 2 marks a move to a lower index and 4 any other move.
        // For example, going from 3 to 1 with the flag set sends 3.
        observer.onPageProgress(getCurrentWebView(), (incognito ? 1 : 0) | (goingBack ? 2 : 4));
    }

    public final void notifyAttached(FastScrollWebView wv) {
        if (wv == null) return;
        observer.onPageReady(wv);
    }

    public final void reportUrl(FastScrollWebView wv, String url) {
        if (wv == null) return;
        observer.onPageLoadStarted(wv, url);
    }

    @Override
    public String getUrl() {
        WebView wv = getCurrentWebView();
        // Falls back to savedUrl while suspended or awaiting activate.
        return wv == null ? savedUrl : wv.getUrl();
    }

    public void onResume() {
        FastScrollWebView wv = getCurrentWebView();
        if (wv != null) wv.onResume();
        // Code 9 is sent whenever the flag is set, even when wv is null.
        if (incognito) observer.onPageProgress(wv, 9);
    }

    @Override
    public int getId() {
        return tabId;
    }

    public Bundle saveState() {
        // A pending bundle is returned unchanged, so a never-activated tab keeps its state across
        // saves.
        if (pendingState != null) return pendingState;
        Bundle ret = new Bundle();
        WebView wv = getCurrentWebView();
        // This empty bundle makes restoreState fall back to savedUrl.
        if (wv == null) return ret;
        ret.putString("TITLE", getTitle());
        ret.putString("URL", getUrl());
        int size = tabs.size();
        // Stores at most six entries before the current one and three after it, with CUR relative
        // to the window. For example, size 12 and currentIndex 8 store entries 2 to 11 with CUR 6.
        int start = Math.max(0, currentIndex - 6);
        int end = Math.min(currentIndex + 4, size);
        int defaultCur = currentIndex - start;
        Bundle[] states = new Bundle[end - start];
        for (int i = start; i < end; i++) {
            WebViewStateHolder tab = tabs.get(i);
            states[i - start] = tab.getState();
        }
        ret.putParcelableArray("LIST", states);
        ret.putInt("CUR", defaultCur);
        return ret;
    }

    @Override
    public String getTitle() {
        WebView wv = getCurrentWebView();
        return wv == null ? savedTitle : wv.getTitle();
    }

    public void onPause() {
        WebViewStateHolder currentTab = currentItem();
        if (currentTab == null) return;
        // The access time is stamped even without a view, but trimming happens only after a view
        // is paused.
        currentTab.setLastAccessTime(SystemClock.elapsedRealtime());
        FastScrollWebView wv = currentTab.peekWebView();
        if (wv == null) return;
        wv.onPause();
        trimAroundCurrent();
    }

    public boolean isLoading() {
        return getProgress() < 100;
    }

    public void reload() {
        FastScrollWebView wv = getCurrentWebView();
        if (wv != null) wv.reload();
    }

    public boolean moveToFront(int fromIndex) {
        // Moves the entry at fromIndex to just after the current one and selects it, returning
        // true with no change when fromIndex is already current. For example, [A, B, C, D, E] with
        // D current and fromIndex 1 becomes [A, C, D, B, E], with B selected at 3.
        if (fromIndex < 0 || fromIndex >= tabs.size()) return false;
        if (fromIndex == currentIndex) return true;
        if (currentIndex > fromIndex) currentIndex--;
        int toIndex = currentIndex + 1;
        WebViewStateHolder tab = tabs.remove(fromIndex);
        tabs.add(toIndex, tab);
        selectTab(toIndex);
        return true;
    }

    /**
     * currentIndex is left as is; currentItem's range check then finds no entry, so the getters
     * use savedUrl and savedTitle.
     */
    public void closeAll() {
        for (WebViewStateHolder i: tabs) {
            i.recycle();
        }
        tabs.clear();
    }

    public boolean isIncognito() {
        return incognito;
    }

    public void stopLoading() {
        FastScrollWebView wv = getCurrentWebView();
        if (wv != null) wv.stopLoading();
    }

    public void goBack() {
        navigateHistory(true);
    }

    public void resetClient(){
        // Re-sends the page-ready and current-URL notices for the current view; nothing happens
        // without a view.
        final String url = getUrl();
        FastScrollWebView wv = getCurrentWebView();
        if (wv != null) notifyAttached(wv);
        if (wv != null) {
            reportUrl(wv, url);
        }
    }

    public Bitmap getFavicon() {
        WebView wv = getCurrentWebView();
        return wv == null ? null : wv.getFavicon();
    }

    public long getLastUsedTime() {
        // Reports the current time under the flag, otherwise the last markActive time, or 0 if
        // none.
        return incognito ? System.currentTimeMillis() : lastUsed;
    }

    public boolean hasBackHistory() {
        // Mirrors navigateHistory by checking for an earlier entry, then the view's own history.
        if (currentIndex > 0) return true;
        WebView wv = getCurrentWebView();
        return wv != null && wv.canGoBack();
    }

    public void markActive() {
        // onPause then stamps and pauses the current entry and trims around it.
        incognito = false;
        lastUsed = System.currentTimeMillis();
        onPause();
    }

    public void loadUrl(String url) {
        FastScrollWebView wv = getCurrentWebView();
        // Calls with the same URL reload the current view, and javascript: URLs run only in the
        // current view. Any other URL loads in place, dropping later entries, when the current
        // page has no URL or the observer returns 2. Every other case, including the same URL
        // without a view, opens a new entry with FLAG_SKIP_HISTORY, so no referer is set.
        if (url == null || url.isEmpty()) return;
        String oldUrl = getUrl();
        if (url.equals(oldUrl)) {
            // trying to open the same page again
            if (wv != null) {
                reportUrl(wv, url);
                wv.reload();
                return;
            }
        } else {
            if (URLUtil.isJavaScriptUrl(url)) {
                if (wv != null) wv.loadUrl(url);
                return;
            }
            if (wv != null && (oldUrl == null || oldUrl.isEmpty() || observer.onNavigationRequested(wv, url, false, true) == 2)) {
                reportUrl(wv, url);
                wv.loadUrl(url);
                wv.disableBackForward();
                trimForward();
                return;
            }
        }
        openUrlWithFlags(url, TabFlags.FLAG_SKIP_HISTORY);
    }

    // action 3 consumes the request, 1 opens it as a new entry, 2 lets the view navigate in place
    @Override
    public boolean shouldOverride(FastScrollWebView wv, WebResourceRequest request, String url, int action) {
        if (action == 3) return true;
        if (action == 1) {
            openUrl(url);
            return true;
        }
        // Action 2 re-enables the view's back/forward and drops later entries; returning false
        // leaves the load to the view, as for any unlisted action.
        if (action == 2) {
            if (wv != null) wv.enableBackForward();
            trimForward();
        }
        return false;
    }

    public SslCertificate getCertificate() {
        WebView wv = getCurrentWebView();
        return wv == null ? null : wv.getCertificate();
    }

    public void resumeTimers() {
        WebView wv = getCurrentWebView();
        if (wv == null) return;
        // WebView.resumeTimers and pauseTimers act on every WebView in the process, not just this
        // view.
        wv.resumeTimers();
    }

    public void goForward() {
        navigateHistory(false);
    }

    public void preloadAround(int index) {
        // Index 0 suspends the tab; otherwise index - 1 is split into a window with the larger
        // half before the current entry. For example, index 4 gives trimTabs(2, 1) and index 1
        // gives trimTabs(0, 0).
        if (index < 0 || index >= tabs.size()) return;
        if (index == 0) {
            suspend();
            return;
        }
        int delta = index - 1;
        int half = (int) Math.ceil(delta / 2.0);
        trimTabs(half, delta - half);
    }

    public void pauseTimers() {
        WebView wv = getCurrentWebView();
        if (wv == null) return;
        wv.pauseTimers();
    }

    public boolean hasForwardHistory() {
        // True when a later entry exists or the current view can go forward.
        if (tabs.size() > currentIndex + 1) return true;
        WebView wv = getCurrentWebView();
        return wv != null && wv.canGoForward();
    }
}
