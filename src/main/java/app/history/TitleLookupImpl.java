/*
 * Process-wide title cache in front of the SyncStore. getInstance creates the single instance
 * lazily with double-checked locking. The constructor fetches the SyncStore through
 * AppComponent2's history store, so that component must be ready before the first call. getTitle
 * fills the cache on first access per id. removeTitle evicts an entry so that the next getTitle
 * queries the store again.
 */
package app.history;

import java.util.HashMap;

import app.storage.sync.SearchEngine;
import app.storage.sync.SyncStore;
import inject.AppComponent2;

public class TitleLookupImpl implements TitleLookup {

  public final SyncStore store;
  /**
   * Per-id cache; an empty-string entry stands for a known miss, and a non-empty entry is the
   * stored value.
   */
  public final HashMap<Integer, String> titles = new HashMap<>();
  public static TitleLookupImpl instance;

  public static TitleLookup getInstance() {
    if (instance == null) {
      synchronized (TitleLookupImpl.class) {
        if (instance == null) {
          instance = new TitleLookupImpl();
        }
      }
    }

    return instance;
  }

  public TitleLookupImpl() {
    this.store = AppComponent2.getHistoryStore().getSyncStore();
  }

  @Override
  public String getTitle(int skinId) {
    String result = titles.get(skinId);
    if (result == null) {
      SearchEngine engine = store.getById(skinId);
      // An empty string caches a miss so the store is not queried again
      if (engine == null || engine.getStatus() != 1) {
        titles.put(skinId, "");
      } else {
        result = engine.getValue();
        titles.put(skinId, result);
      }
    }

    // Turns both a cached empty string and a missing value into null, so callers never see an
    // empty title.
    return (result == null || result.isEmpty()) ? null : result;
  }

  @Override
  public boolean removeTitle(int skinId) {
    titles.remove(skinId);
    // Returns true whether or not the id was cached.
    return true;
  }
}
