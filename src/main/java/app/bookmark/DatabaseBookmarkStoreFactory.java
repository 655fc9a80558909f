/*
 * Dagger factory that builds a new SqliteBookmarkStore on each get() from the DatabaseProvider its
 * provider supplies; newInstance builds one directly.
 */
package app.bookmark;

import app.storage.DatabaseProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class DatabaseBookmarkStoreFactory implements Factory<SqliteBookmarkStore> {
    public final Provider<DatabaseProvider> provider;

    public DatabaseBookmarkStoreFactory(final Provider<DatabaseProvider> provider) {
        this.provider = provider;
    }

    public static DatabaseBookmarkStoreFactory create(final Provider<DatabaseProvider> provider) {
        return new DatabaseBookmarkStoreFactory(provider);
    }

    public static SqliteBookmarkStore newInstance(final DatabaseProvider databaseProvider) {
        return new SqliteBookmarkStore(databaseProvider);
    }

    @Override
    public SqliteBookmarkStore get() {
        // Asks the provider again on every call; this class does not reuse earlier stores.
        return newInstance(provider.get());
    }
}
