/*
 * Dagger factory that builds a SqliteFavoriteDao from a DatabaseProvider supplied through a
 * Provider. get() asks the provider and constructs a new DAO on every call; the static create and
 * newInstance build the factory or the DAO directly.
 */
package app.favorites;

import app.storage.DatabaseProvider;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class SqliteFavoriteDaoFactory implements Factory<SqliteFavoriteDao> {
    public final Provider<DatabaseProvider> dbHelperProvider;

    public SqliteFavoriteDaoFactory(Provider<DatabaseProvider> dbHelperProvider) {
        this.dbHelperProvider = dbHelperProvider;
    }

    @Override
    public SqliteFavoriteDao get() {
        return newInstance(dbHelperProvider.get());
    }

    public static SqliteFavoriteDaoFactory create(Provider<DatabaseProvider> dbHelperProvider) {
        return new SqliteFavoriteDaoFactory(dbHelperProvider);
    }

    public static SqliteFavoriteDao newInstance(DatabaseProvider dbHelper) {
        return new SqliteFavoriteDao(dbHelper);
    }
}
