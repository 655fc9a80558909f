package app.browser.core.data.entries;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the "entries" table, which holds the kv entries (custom search engines and user
 * agents) that app.storage.sync.SyncStore reads and writes.
 */
public class EntryTable {
    public static final String TABLE = "entries";

    public static void createTables(SQLiteDatabase db) {
        // IF NOT EXISTS lets upgradeTables call this on a database that already has the table
        // without failing or losing rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "type INTEGER DEFAULT 0,"
                + "name TEXT,"
                + "value TEXT,"
                + "status INTEGER DEFAULT 0,"
                + "created_at INTEGER DEFAULT 0,"
                + "modified_at INTEGER DEFAULT 0)");
    }

    /**
     * The table has had one layout so far; a database of any older version gets it created.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }
}
