/*
 * Dagger factory that builds a TabCache from a DataPathProvider and a LegacyTabStore taken from
 * their providers. Each get() call fetches both and returns a new TabCache, with no caching here.
 * create wraps the providers, and newInstance builds a TabCache directly from ready values.
 */
package app.tabs3;

import app.data.DataPathProvider;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class TabCacheFactory implements Factory<TabCache> {
    public final Provider<DataPathProvider> pathsProvider;
    public final Provider<LegacyTabStore> storeProvider;

    public TabCacheFactory(Provider<DataPathProvider> pathsProvider, Provider<LegacyTabStore> storeProvider) {
        this.pathsProvider = pathsProvider;
        this.storeProvider = storeProvider;
    }

    public static TabCacheFactory create(Provider<DataPathProvider> pathsProvider, Provider<LegacyTabStore> storeProvider) {
        return new TabCacheFactory(pathsProvider, storeProvider);
    }

    public static TabCache newInstance(DataPathProvider paths, LegacyTabStore store) {
        return new TabCache(paths, store);
    }

    @Override
    public TabCache get() {
        return newInstance(pathsProvider.get(), storeProvider.get());
    }
}
