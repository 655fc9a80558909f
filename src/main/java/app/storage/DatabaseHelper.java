/*
 * Opens the app's SQLite database through SQLiteOpenHelper at schema version 11 and hands out one
 * shared connection. On first creation it asks each store class to create its tables. On a version
 * increase it passes the old and new version numbers to each store's upgrade method, in the same
 * order as creation, and each store decides which steps apply. Raising DATABASE_VERSION is what
 * triggers onUpgrade on existing installs.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util2.SqlUtils;
import app.bookmark.SqliteBookmarkStore;
import app.browser.core.data.entries.EntryTable;
import app.favorites.SqliteFavoriteDao;
import app.history.store.SqliteHistoryDao;
import app.browser.core.data.main.SqliteMainDao;
import app.tabs3.SqliteTabStore;

public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseProvider {
    static final String DATABASE_NAME = "via";
    static final int DATABASE_VERSION = 11;
    /**
     * Static, so the open connection is shared across all helper instances; getDatabase reopens it
     * when it is null or closed.
     */
    public static SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // 设置 sqlite 游标窗口大小为 4M
        SqlUtils.setDefaultWindowSize(1024 * 1024 * 4);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        if (database==null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        SqliteMainDao.createTables(db);
        SqliteHistoryDao.createSchema(db);
        SqliteFavoriteDao.createTable(db);
        EntryTable.createTables(db);
        SqliteBookmarkStore.createTables(db);
        SqliteTabStore.createSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
        SqliteMainDao.upgradeTables(db, oldv, newv);
        SqliteHistoryDao.upgradeSchema(db, oldv, newv);
        SqliteFavoriteDao.upgradeTable(db, oldv, newv);
        EntryTable.upgradeTables(db, oldv, newv);
        SqliteBookmarkStore.migrate(db, oldv, newv);
        SqliteTabStore.onUpgrade(db, oldv, newv);
    }
}
