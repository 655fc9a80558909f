package app.favorites;

import app.storage.DatabaseProvider;

import f.a.d_2;

/**
 * Builds a new SqliteFavoriteDao on every get(), reading the DatabaseProvider from the given
 * provider each time.
 */
public final class SqliteFavoriteDaoFactory implements d_2<SqliteFavoriteDao> {
    public final h.a.a<DatabaseProvider> dbHelperProvider;

    public SqliteFavoriteDaoFactory(h.a.a<DatabaseProvider> dbHelperProvider) {
        this.dbHelperProvider = dbHelperProvider;
    }

    @Override
    public SqliteFavoriteDao get() {
        return newInstance(dbHelperProvider.get());
    }

    public static SqliteFavoriteDaoFactory create(h.a.a<DatabaseProvider> dbHelperProvider) {
        return new SqliteFavoriteDaoFactory(dbHelperProvider);
    }

    /**
     * Also usable directly when a DatabaseProvider is already in hand.
     */
    public static SqliteFavoriteDao newInstance(DatabaseProvider dbHelper) {
        return new SqliteFavoriteDao(dbHelper);
    }
}
