/*
 * Declares an ordered set of tabs reached by position or by a separate integer id, one of which
 * may be current. It covers adding, removing, moving and selecting tabs, pausing and resuming the
 * current one, looking up a web view by id, and registering chrome client delegates and event
 * listeners.
 */
package app.tabs;

import app.tabs2.TabController;
import app.tabs2.TabEventListener;
import app.tabs2.UrlSource;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

import java.util.List;

public interface TabManager {
    int getCurrentIndex();

    int getTabCount();

    boolean setCurrentTab(int index);

    void removeAllTabs();

    TabController addTab(UrlSource urlSource, int insertIndex, boolean isCurrent);

    void setChromeClient(ChromeClientDelegate clientDelegate);

    boolean removeTab(int index);

    void pauseCurrentTab();

    void resumeCurrentTab();

    int indexOfTabId(int id);

    TabController getTabById(int id);

    TabController getTabAt(int index);

    boolean moveTab(int fromIndex, int toIndex);

    TabController getCurrentTab();

    FastScrollWebView getWebViewById(int i);

    void addListener(TabEventListener tabEventListener);


    void removeListener(TabEventListener tabEventListener);

    public List<TabController> getTabs();
}
