package app.storage.history;

import java.util.List;

import app.data.model.HistoryItem;

/**
 * Legacy history DAO behind HistoryStore.getUnsynced.
 */
public interface HistoryDao {
    List<HistoryItem> getUnsynced();
}
