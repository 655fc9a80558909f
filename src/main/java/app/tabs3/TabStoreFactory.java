/*
 * Dagger factory for SqliteTabStore. Each get() asks the provider for a DatabaseProvider and wraps
 * it in a new store, while newInstance does the same from a DatabaseProvider it is given.
 */
package app.tabs3;

import app.storage.DatabaseProvider;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class TabStoreFactory implements Factory<SqliteTabStore> {
    public final Provider<DatabaseProvider> databaseProvider;

    public TabStoreFactory(Provider<DatabaseProvider> databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public static TabStoreFactory create(Provider<DatabaseProvider> databaseProvider) {
        return new TabStoreFactory(databaseProvider);
    }

    public static SqliteTabStore newInstance(DatabaseProvider databaseHelper) {
        return new SqliteTabStore(databaseHelper);
    }

    @Override
    public SqliteTabStore get() {
        return newInstance(databaseProvider.get());
    }
}
