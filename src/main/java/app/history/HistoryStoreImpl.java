/*
 * Implements HistoryStore as a thin delegate with no logic or state of its own beyond the five
 * injected dependencies. Each method forwards its arguments to exactly one DAO call and returns
 * that result unchanged. Most history-list operations go to cacheDao, and key, id, title, reorder
 * and bulk-replace operations go to searchDao. favoriteDao serves only compaction and groups, and
 * historyDao serves only the unsynced query.
 */
package app.history;

import androidx.core.util.Pair;

import java.util.List;

import app.data.model.AddonItem;
import app.data.model.HistoryItem;
import app.favorites.FavoriteDao;
import app.history.store.HistoryDao;
import app.storage.sync.SyncStore;

public class HistoryStoreImpl implements HistoryStore {

  /**
   * Used only by getUnsynced.
   */
  public final app.storage.history.HistoryDao historyDao;
  /**
   * Backs deleteSince, the deleteHistory* methods, deleteByIds, paging, getAll, the per-day
   * counts, saveHistory, recent items, prefix search, insertAll and deleteAllHistory.
   */
  public final HistoryDao cacheDao;
  /**
   * Backs insert, findByKey, clearAll, deleteByKey, deleteById, getById, findByTitle,
   * getAllSorted, updateAll and moveEntry.
   */
  public final FavoriteDao searchDao;
  /**
   * Used only by compact and getGroups.
   */
  public final app.storage.addons.FavoriteDao favoriteDao;
  public final SyncStore syncStore;

  public HistoryStoreImpl(app.storage.history.HistoryDao historyDao,
                          HistoryDao cacheDao, FavoriteDao searchDao,
                          app.storage.addons.FavoriteDao favoriteDao, SyncStore syncStore) {
    this.historyDao = historyDao;
    this.cacheDao = cacheDao;
    this.searchDao = searchDao;
    this.favoriteDao = favoriteDao;
    this.syncStore = syncStore;
  }

  @Override
  public int deleteSince(long timeStamp) {
    return cacheDao.deleteSince(timeStamp);
  }

  @Override
  public int insert(HistoryItem record) {
    return searchDao.save(record);
  }

  @Override
  public HistoryItem findByKey(String key) {
    return searchDao.findByUrl(key);
  }

  @Override
  public void clearAll() {
    searchDao.deleteAll();
  }

  @Override
  public void deleteByKey(String key) {
    // A single key is handed to the plural deleteByUrls method.
    searchDao.deleteByUrls(key);
  }

  @Override
  public void compact() {
    favoriteDao.compact();
  }

  @Override
  public void deleteById(int id) {
    // Goes to searchDao, whereas deleteHistoryById below removes from cacheDao; the two are not
    // interchangeable.
    searchDao.deleteById(id);
  }

  @Override
  public void deleteHistoryByUrl(String url) {
    cacheDao.deleteByUrl(url);
  }

  @Override
  public HistoryItem getById(int id) {
    return searchDao.findById(id);
  }

  @Override
  public void deleteByIds(int... ids) {
    cacheDao.deleteByIds(ids);
  }

  @Override
  public List<HistoryItem> findByTitle(String keyword, int limit) {
    // Title search uses searchDao, while findByPrefix uses cacheDao.search, so the two searches
    // read different DAOs.
    return searchDao.search(keyword, limit);
  }

  @Override
  public void deleteHistoryById(int id) {
    cacheDao.deleteById(id);
  }

  @Override
  public List<HistoryItem> getRange(int offset, int limit) {
    return cacheDao.loadPage(offset, limit);
  }

  @Override
  public List<HistoryItem> getAll() {
    // Reads cacheDao, while getAllSorted reads searchDao.getAll, so the two lists come from
    // different DAOs.
    return cacheDao.loadAll();
  }

  @Override
  public List<HistoryItem> getAllSorted() {
    return searchDao.getAll();
  }

  @Override
  public List<Pair<Long, Integer>> getIdAndCounts() {
    return cacheDao.countByDay();
  }

  @Override
  public void saveHistory(String url, String title) {
    cacheDao.save(url, title);
  }

  @Override
  public List<HistoryItem> getUnsynced() {
    return historyDao.getUnsynced();
  }

  @Override
  public void updateAll(List<HistoryItem> items) {
    searchDao.replaceAll(items);
  }

  @Override
  public List<HistoryItem> getRecentHistory(int count) {
    return cacheDao.loadRecent(count);
  }

  @Override
  public List<HistoryItem> findByPrefix(String prefix, int limit) {
    return cacheDao.search(prefix, limit);
  }

  @Override
  public List<AddonItem> getGroups() {
    return favoriteDao.getGroups();
  }

  @Override
  public void deleteAllHistory() {
    cacheDao.clear();
  }

  @Override
  public int insertAll(List<HistoryItem> items) {
    return cacheDao.insertAll(items);
  }

  @Override
  public void moveEntry(int fromPos, int toPos) {
    searchDao.move(fromPos, toPos);
  }

  @Override
  public SyncStore getSyncStore() {
    return this.syncStore;
  }
}
