/*
 * Dagger factory that builds a new SqliteHistoryDao on each get from the DatabaseProvider its
 * provider yields; create just wraps that provider.
 */
package app.history.store;

import app.storage.DatabaseProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HistoryDaoFactory implements Factory<SqliteHistoryDao> {
    public final Provider<DatabaseProvider> dbProvider;

    public HistoryDaoFactory(Provider<DatabaseProvider> dbProvider) {
        this.dbProvider = dbProvider;
    }

    public static HistoryDaoFactory create(Provider<DatabaseProvider> dbProvider) {
        return new HistoryDaoFactory(dbProvider);
    }

    /**
     * Lets callers that already hold a DatabaseProvider build the DAO directly.
     */
    public static SqliteHistoryDao newInstance(DatabaseProvider dbHelper) {
        return new SqliteHistoryDao(dbHelper);
    }

    @Override
    public SqliteHistoryDao get() {
        return newInstance(dbProvider.get());
    }
}
