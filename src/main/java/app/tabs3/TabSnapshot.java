/*
 * Holds the result of a tab restore: the restored tabs and which one is selected. TabRestorer
 * fills it only when at least one tab was read.
 */
package app.tabs3;

import java.util.List;

import app.tabs2.UrlSource;

/**
 * Tab session snapshot.
 */
public class TabSnapshot {

    /**
     * Null until tabs are set; isEmpty treats null and an empty list alike.
     */
    public List<UrlSource> tabs;
    /**
     * Defaults to 0; TabRestorer clamps it into 0..size-1 of tabs.
     */
    public int selectedIndex;

    public TabSnapshot() {
        this(null, 0);
    }

    public TabSnapshot(List<UrlSource> tabs, int selectedIndex) {
        this.tabs = tabs;
        this.selectedIndex = selectedIndex;
    }

    public List<UrlSource> getTabs() {
        return tabs;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }


    public boolean isEmpty() {
        return tabs == null || tabs.isEmpty();
    }

    public void setTabs(List<UrlSource> tabs) {
        this.tabs = tabs;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
