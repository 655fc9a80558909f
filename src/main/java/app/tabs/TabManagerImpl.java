/*
 * Keeps tabs in an ordered list, with currentIndex naming the selected one or -1 for none. addTab
 * builds each tab as a WebTab with an id from nextTabId and gives it the one shared
 * ChromeClientChain, so delegates passed to setChromeClient reach every tab built here. Inserting,
 * removing and moving shift currentIndex so it keeps naming the same tab, and setCurrentTab calls
 * markActive on the tab it leaves and activate on the tab it enters. Listeners hear of single
 * adds, removals, moves and selection changes through the notify helpers; removeAllTabs calls none
 * of them.
 */
package app.tabs;

import android.content.Context;

import app.tabs2.TabController;
import app.tabs2.TabEventListener;
import app.tabs2.UrlSource;
import app.tabs2.WebTab;
import app.webchrome.ChromeClientChain;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

import java.util.ArrayList;
import java.util.List;

public class TabManagerImpl implements TabManager {

    public final List<TabEventListener> listeners = new ArrayList<>();
    /**
     * removeAllTabs empties this chain, so delegates must be added again after it runs.
     */
    public final ChromeClientChain chromeClient = new ChromeClientChain();
    public final Context context;
    public final List<TabController> tabs;
    /**
     * It may also hold an out-of-range value stored by setCurrentTab; getTabAt turns that into a
     * null current tab.
     */
    public int currentIndex;
    /**
     * Starts at 1 and is never reset, not even by removeAllTabs, so ids of closed tabs are not
     * handed out again by this instance.
     */
    public int nextTabId;

    public TabManagerImpl(Context context) {
        tabs = new ArrayList<>();
        currentIndex = -1;
        this.context = context;
        nextTabId = 1;
    }

    public final void notifyTabSelectionChanged(int currentIndex) {
        if (currentIndex < 0 || currentIndex >= tabs.size()) {
            return;
        }
        for (TabEventListener li :
                listeners) {

            li.onTabAttached(tabs.get(currentIndex), currentIndex);
        }
    }

    public final void notifyTabAdded(int newIndex) {
        if (newIndex < 0 || newIndex >= tabs.size()) {
            return;
        }
        for (TabEventListener li :
                listeners) {

            li.onTabDetached(tabs.get(newIndex), newIndex);
        }
    }

    public final void notifyTabMoved(int fromIndex, int toIndex, int fromTo) {
        for (TabEventListener tabEventListener : listeners) {
            tabEventListener.onPreloadRange(fromIndex, toIndex, fromTo);
        }
    }

    /**
     * This runs after the tab has left the list, so removedIndex may equal the new size. For
     * example, removing the last of three tabs passes 2 while the size is 2, which is why the
     * bound uses > rather than >=.
     */
    public final void notifyTabRemoved(int removedIndex) {
        if (removedIndex < 0 || removedIndex > tabs.size()) {
            return;
        }
        for (TabEventListener li :
                listeners) {

            li.onTabSelected(removedIndex);
        }
    }

    public final void notifyCurrentTabChanged(int oldTab, int newTab) {
        for (TabEventListener li :
                listeners) {

            li.onTabsTrimmed(oldTab, newTab);
        }
    }

    @Override
    public boolean removeTab(int i) {
        final int cnt = tabs.size();

        if (i < 0 || (i >= cnt)) {
            return false;
        }

        int newCur = -1;

        // When the current tab is removed, selection moves to the tab before it, else to the one
        // after it, else to none (-1), and setCurrentTab runs while the tab is still in the list.
        // Example: tabs [A,B,C], current 0, remove 0: newCur is 1 and B becomes current, then the
        // check below lowers currentIndex to 0, which is B's index once A is gone.
        if (i == currentIndex) {

            if (currentIndex > 0) {

                newCur = currentIndex - 1;

            } else if (currentIndex < cnt - 1) {

                newCur = currentIndex + 1;
            }
            setCurrentTab(newCur);
        }

        // Tabs after i shift left by one, so a current tab past i keeps its identity only if
        // currentIndex drops too.
        if (i < currentIndex) {
            currentIndex--;
        }
        tabs.remove(i).closeAll();

        notifyTabRemoved(i);
        return true;
    }

    @Override
    public void pauseCurrentTab() {
        TabController t0 = getCurrentTab();
        if (t0 != null) {
            t0.onPause();
            t0.pauseTimers();
        }
    }

    @Override
    public List<TabController> getTabs() {
        // Returns the internal list itself, not a copy; adding or removing through it skips the
        // currentIndex updates and listener calls made here.
        return tabs;
    }

    @Override
    public TabController getCurrentTab() {
        return getTabAt(currentIndex);
    }

    @Override
    public int indexOfTabId(int id) {
        final int cnt = tabs.size();
        for (int i = 0; i < cnt; i++) {
            if (tabs.get(i).getId() == id) {

                return i;
            }
        }
        return -1;
    }

    @Override
    public void resumeCurrentTab() {
        TabController t0 = getCurrentTab();
        if (t0 != null) {
            t0.onResume();
            t0.resumeTimers();
        }
    }


    @Override
    public int getTabCount() {
        return tabs.size();
    }

    @Override
    public TabController addTab(
            UrlSource urlSource,
            int insertIndex,
            boolean isCurrentTab


    ) {
        // A negative index counts back from the end of the list
        if (insertIndex < 0) {
            // Example: with 3 tabs, -1 gives 3 (append) and -4 gives 0, while -5 gives -1 and is
            // rejected below.
            insertIndex = tabs.size() + insertIndex + 1;
        }

        // insertIndex equal to size appends. Any other value outside 0..size returns null before a
        // tab is built, so no id is used up.
        if (insertIndex < 0 || insertIndex > tabs.size()) {

            return null;
        }

        final TabController t1 = new WebTab.Builder(nextTabId++)
                .setObserver(chromeClient)
                        .setContext(context)
                        .setUrlSource(urlSource)
                        .build()
                ;

        tabs.add(insertIndex, t1);

        notifyTabAdded(insertIndex);


        // A tab inserted at or before the current one pushes it right, so currentIndex follows it;
        // for example, current 1 with an insert at 1 gives current 2. This must come before
        // setCurrentTab below, so the tab being left is found at its new position.
        if (insertIndex <= currentIndex) {
            currentIndex++;

        }


        if (isCurrentTab) {

            setCurrentTab(insertIndex);
        } else {

            t1.markActive();
        }

        return t1;
    }


    /**
     * Returns false if the specified tab is already the current tab or the index
     * is out of range, otherwise true
     */
    @Override
    public boolean setCurrentTab(int id) {

        if (id == this.currentIndex) {
            return false;
        }


        int oldCur = -1;

        int newCur = id;

        TabController w1 = getCurrentTab();
        if (w1 != null) {
            oldCur = this.currentIndex;
            w1.markActive();
            notifyTabSelectionChanged(oldCur);
        }

        // Stored even when out of range, so passing -1 clears the selection; removeTab relies on
        // this when its only tab goes.
        this.currentIndex = newCur;

        if (newCur >= 0 && newCur < tabs.size()) {
            w1 = tabs.get(newCur);

            w1.activate();


            notifyTabSelectionChanged(newCur);

            notifyCurrentTabChanged(oldCur, newCur);

            return true;
        }
        notifyCurrentTabChanged(oldCur, this.currentIndex);

        return false;
    }

    @Override
    public void removeAllTabs() {

        // Delegates are dropped before the tabs close, so any chain callback raised while closing
        // gets only the base defaults.
        chromeClient.clearClients();

        for (TabController t :
                tabs) {
            t.closeAll();
        }

        tabs.clear();
        currentIndex = -1;
    }

    @Override
    public void setChromeClient(ChromeClientDelegate clientWrapper) {

        chromeClient.addClient(clientWrapper);
    }

    @Override
    public TabController getTabById(int tabId) {
        return getTabAt(indexOfTabId(tabId));
    }

    @Override
    public TabController getTabAt(int index) {
        if (index < 0 || index >= tabs.size()) {
            return null;
        }
        return tabs.
                get(index);
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public boolean moveTab(int fromIndex, int toIndex) {
        if (fromIndex != toIndex && fromIndex < tabs.size() && fromIndex >= 0 && toIndex >= 0 && toIndex < tabs.size()) {
            tabs.add(toIndex, tabs.remove(fromIndex));
            // Adjust currentIndex if needed
            if (fromIndex == currentIndex) {
                currentIndex = toIndex;
            } else if (fromIndex < currentIndex && toIndex >= currentIndex || fromIndex > currentIndex && toIndex <= currentIndex) {
                // Example: tabs [A,B,C,D], current 2 (C). Moving 0 to 3 gives [B,C,D,A] with
                // current 1, and moving 3 to 1 gives [A,D,B,C] with current 3; C stays current in
                // both.
                currentIndex += (fromIndex < toIndex) ? -1 : 1;
            }
            notifyTabMoved(fromIndex, toIndex, currentIndex);
            return true;
        }
        return false;
    }

    @Override
    public FastScrollWebView getWebViewById(int i) {
        for (TabController t :
                tabs) {

            // Returns the first tab whose current web view has this id, skipping tabs without one;
            // null means no match.
            if (t.getCurrentWebView() != null && i == t.getCurrentWebView().getId()) {
                return t.getCurrentWebView();
            }
        }
        return null;
    }

    @Override
    public void addListener(TabEventListener tabEventListener) {
        listeners.add(tabEventListener);

    }

    @Override
    public void removeListener(TabEventListener tabEventListener) {
        listeners.remove(tabEventListener);
    }

}
