package app.browser.web.page;

import android.util.SparseArray;

/**
 * Per-tab count of the requests of the page being shown and of those the blocker answered; a new
 * page, or a new WebView for the tab, starts the count again.
 */
public class TabRepository {
    public final SparseArray<PageRequests> tabs = new SparseArray<>();

    public static class PageRequests {
        public int viewId;
        public String url;
        public int requestCount;
        public int blockedCount;
        public int rangeCount;

        public PageRequests(int viewId) {
            this.viewId = viewId;
        }
    }

    private PageRequests get(int tabId, int viewId) {
        PageRequests page = tabs.get(tabId);
        if (page == null || page.viewId != viewId) {
            page = new PageRequests(viewId);
            tabs.put(tabId, page);
        }
        return page;
    }

    public synchronized void updateTab(int tabId, int viewId) {
        get(tabId, viewId);
    }

    public synchronized boolean hasBlocked(int tabId) {
        PageRequests page = tabs.get(tabId);
        return page != null && page.blockedCount > 0;
    }

    /**
     * Counts one request of the tab's page and returns whether the page has blocked any so far.
     */
    public synchronized boolean addRequest(int tabId, int viewId, String url, boolean blocked, boolean range) {
        PageRequests page = get(tabId, viewId);
        page.requestCount++;
        if (blocked) {
            page.blockedCount++;
        }
        if (range) {
            page.rangeCount++;
        }
        return page.blockedCount > 0;
    }

    public synchronized void startPage(int tabId, int viewId, String url) {
        PageRequests page = new PageRequests(viewId);
        page.url = url;
        tabs.put(tabId, page);
    }
}
