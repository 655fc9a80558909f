package app.tabs3;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Facade to store tabs metadata in persistent storage.
 */
public interface TabStore {

    List<TabEntry> getAllTabs();

    List<TabEntry> findTabs(String searchPhrase, int searchLimit);

    TabEntry getTab(String tabId);

    List<TabEntry> getTabsFiltered(boolean includeHidden);

    boolean updateTab(TabEntry entry);

    boolean insertTabs(List<TabEntry> entryList);

    boolean deleteTabs(List<String> tabIds);

    boolean deleteTab(@NonNull String id);

    void ensureTabsLoaded();

    /**
     * Deletes every tab that lacks flag 2, with its file.
     */
    boolean deleteAllTabs();

    void overwriteTabs(List<TabEntry> tabEntries);
}
