/*
 * Declares the history storage operations: saving, looking up, searching, paging, reordering and
 * deleting items, plus listing unsynced items, bulk replacement, groups, compaction and access to
 * the SyncStore. HistoryStoreImpl implements each method by forwarding to one of four DAOs.
 * Methods with similar names can reach different DAOs there, so check the implementation before
 * swapping one for another.
 */
package app.history;

import androidx.core.util.Pair;

import java.util.List;

import app.data.model.AddonItem;
import app.data.model.HistoryItem;
import app.storage.sync.SyncStore;

public interface HistoryStore {

  /**
   * Deletes the entries updated at or after the time and returns how many were deleted.
   */
  int deleteSince(long timeStamp);

  int insert(HistoryItem record);

  HistoryItem findByKey(String key);

  void clearAll();

  void deleteByKey(String key);

  void compact();

  void deleteById(int id);

  void deleteHistoryByUrl(String url);

  HistoryItem getById(int id);

  /**
   * Varargs, so a call with no arguments passes an empty array to the implementation.
   */
  void deleteByIds(int... ids);

  List<HistoryItem> findByTitle(String prefix, int limit);

  void deleteHistoryById(int id);

  List<HistoryItem> getRange(int offset, int limit);

  List<HistoryItem> getAll();

  List<HistoryItem> getAllSorted();

  List<Pair<Long, Integer>> getIdAndCounts();

  void saveHistory(String url, String title);

  List<HistoryItem> getUnsynced();

  void updateAll(List<HistoryItem> items);

  List<HistoryItem> getRecentHistory(int count);

  List<HistoryItem> findByPrefix(String prefix, int limit);

  List<AddonItem> getGroups();

  void deleteAllHistory();

  int insertAll(List<HistoryItem> items);

  void moveEntry(int fromPos, int toPos);

  SyncStore getSyncStore();

}
