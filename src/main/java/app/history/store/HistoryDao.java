/*
 * Contract for browsing-history storage: deletion by time, URL, id or everything; paged, full and
 * recent loading; keyword search; per-day counts; single saves; and bulk inserts.
 */
package app.history.store;

import app.data.model.HistoryItem;

import androidx.core.util.Pair;

import java.util.List;

public interface HistoryDao {
    int deleteSince(long time);

    void deleteByUrl(String url);

    void deleteByIds(int... ids);

    void deleteById(int id);

    List<HistoryItem> loadPage(int overOffset, int pageSize);

    List<HistoryItem> loadAll();

    List<Pair<Long, Integer>> countByDay();

    void save(String url, String title);

    List<HistoryItem> loadRecent(int count);

    List<HistoryItem> search(String keyword, int count);

    void clear();

    int insertAll(List<HistoryItem> items);
}
