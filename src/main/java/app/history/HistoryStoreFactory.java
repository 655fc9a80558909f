/*
 * Dagger factory that builds HistoryStoreImpl from five providers. get() resolves every provider
 * and passes the values to newInstance, so each get() call constructs a new HistoryStoreImpl. The
 * static create and newInstance methods let generated component code build the factory, or the
 * store itself, without going through get().
 */
package app.history;

import app.favorites.FavoriteDao;
import app.history.store.HistoryDao;
import app.storage.sync.SyncStore;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class HistoryStoreFactory implements Factory<HistoryStoreImpl> {
  /**
   * Two unrelated HistoryDao types and two unrelated FavoriteDao types are in play, so the second
   * of each pair is written with its full package name to keep them apart.
   */
  public final Provider<app.storage.history.HistoryDao> historyDaoProvider;
  public final Provider<HistoryDao> cacheDaoProvider;
  public final Provider<FavoriteDao> searchDaoProvider;
  public final Provider<app.storage.addons.FavoriteDao> favoriteDaoProvider;
  public final Provider<SyncStore> syncStoreProvider;

  public HistoryStoreFactory(Provider<app.storage.history.HistoryDao> historyDaoProvider,
                             Provider<HistoryDao> cacheDaoProvider,
                             Provider<FavoriteDao> searchDaoProvider,
                             Provider<app.storage.addons.FavoriteDao> favoriteDaoProvider,
                             Provider<SyncStore> syncStoreProvider) {
    this.historyDaoProvider = historyDaoProvider;
    this.cacheDaoProvider = cacheDaoProvider;
    this.searchDaoProvider = searchDaoProvider;
    this.favoriteDaoProvider = favoriteDaoProvider;
    this.syncStoreProvider = syncStoreProvider;
  }

  public static HistoryStoreFactory create(Provider<app.storage.history.HistoryDao> historyDaoProvider,
                                           Provider<HistoryDao> cacheDaoProvider,
                                           Provider<FavoriteDao> searchDaoProvider,
                                           Provider<app.storage.addons.FavoriteDao> favoriteDaoProvider,
                                           Provider<SyncStore> syncStoreProvider) {
    // Argument order matches the constructor; the five provider types all differ, so swapping two
    // would fail to compile rather than silently misroute.
    return new HistoryStoreFactory(
        historyDaoProvider,
        cacheDaoProvider,
        searchDaoProvider,
        favoriteDaoProvider,
        syncStoreProvider);
  }

  public static HistoryStoreImpl newInstance(
      app.storage.history.HistoryDao historyDao,
      HistoryDao cacheDao,
      FavoriteDao searchDao,
      app.storage.addons.FavoriteDao favoriteDao,
      SyncStore syncStore) {
    // Passes the five dependencies in the order the HistoryStoreImpl constructor expects: history
    // DAO, cache DAO, search DAO, favorite DAO, sync store.
    return new HistoryStoreImpl(
        historyDao,
        cacheDao,
        searchDao,
        favoriteDao,
        syncStore);
  }

  @Override
  public HistoryStoreImpl get() {
    // Each provider is asked for a value in turn on every call, so any scoping of these
    // dependencies is decided by the providers and not here.
    return newInstance(
        historyDaoProvider.get(),
        cacheDaoProvider.get(),
        searchDaoProvider.get(),
        favoriteDaoProvider.get(),
        syncStoreProvider.get());
  }
}
