package app.browser.data.history;

import app.storage.sync.SearchEngine;
import inject.AppComponent2;

/**
 * Looks up the user agents the user stored (kv entries with positive ids).
 */
public class TitleStore {
    public static TitleStore instance;

    public static synchronized TitleStore getInstance() {
        if (instance == null) {
            instance = new TitleStore();
        }
        return instance;
    }

    /**
     * The user-agent string of the stored entry, null when there is none.
     */
    public String getTitle(int id) {
        // An id with no stored entry gives null. The user-agent builder then falls back to its
        // built-in desktop agent.
        SearchEngine entry = AppComponent2.getHistoryStore().getSyncStore().getById(id);
        return entry == null ? null : entry.getValue();
    }
}
