/*
 * Declares persistence operations for tab metadata held as TabEntry records: reading all or
 * searching, updating, bulk insert, and deleting by id.
 */
package app.tabs3;

import androidx.annotation.NonNull;

import java.util.List;

public interface LegacyTabStore {

    List<TabEntry> getAllTabs();

    List<TabEntry> findTabs(String searchPhrase, int searchLimit);

    boolean updateTab(TabEntry entry);

    boolean insertTabs(List<TabEntry> entryList);

    boolean deleteTabs(String[] tabIds);

    boolean deleteTab(@NonNull String id);
}
