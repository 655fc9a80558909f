/*
 * Keeps per-host site configurations in SQLite through the database that DatabaseProvider
 * supplies. The static schema methods run when the database is created or upgraded. The instance
 * methods load every row into a map, write one host or a batch, and delete a host. Failures are
 * logged with Timber and come back as a partial or empty map or as false; they are not thrown.
 */
package app.browser.core.data.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import app.site.config.SiteConf;
import app.site.config.SiteConfs;
import app.storage.DatabaseProvider;

import timber.log.Timber;

/**
 * The "site_confs" table: one row per host, the host's SiteConf kept as its JSON text
 * (SiteConfs.toJsonString / SiteConfs.parse).
 */
public class SqliteMainDao {
    public static final String TABLE = "site_confs";

    public final DatabaseProvider databaseProvider;

    public SqliteMainDao(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + "host TEXT PRIMARY KEY,"
                + "conf TEXT)");
    }

    /**
     * The table has had one layout so far; a database of any older version gets it created.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }

    /**
     * Rows whose text no longer parses are left out.
     */
    public Map<String, SiteConf> loadAll() {
        Map<String, SiteConf> map = new HashMap<>();
        // Try-with-resources closes the cursor on every path. An exception part-way through stops
        // the loop, and the hosts read before it are still returned.
        try (Cursor c = databaseProvider.getDatabase().query(TABLE, new String[]{"host", "conf"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                SiteConf conf = SiteConfs.parse(c.getString(1));
                // A row with a null host is skipped as well as one whose text does not parse.
                if (c.getString(0) != null && conf != null) {
                    map.put(c.getString(0), conf);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return map;
    }

    public boolean save(String host, SiteConf conf) {
        ContentValues cv = new ContentValues();
        cv.put("host", host);
        cv.put("conf", SiteConfs.toJsonString(conf));
        try {
            // Host is the primary key, so CONFLICT_REPLACE makes saving a stored host overwrite
            // its row. insertWithOnConflict returns -1 when the row could not be written.
            return databaseProvider.getDatabase().insertWithOnConflict(TABLE, null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    public boolean delete(String host) {
        try {
            // True only when a row was removed; a host that was never stored gives false.
            return databaseProvider.getDatabase().delete(TABLE, "host = ?", new String[]{host}) > 0;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Writes every entry of the map in one transaction; hosts not in the map are kept.
     */
    public boolean saveAll(Map<String, SiteConf> map) {
        SQLiteDatabase db = databaseProvider.getDatabase();
        boolean result = false;
        try {
            db.beginTransaction();
            for (Map.Entry<String, SiteConf> entry : map.entrySet()) {
                // Null keys or values are skipped quietly and do not fail the batch.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("host", entry.getKey());
                cv.put("conf", SiteConfs.toJsonString(entry.getValue()));
                // Per-row results are not checked here; only an exception stops the batch.
                db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // If setTransactionSuccessful was never reached, ending the transaction rolls back
            // every row written so far, so a failed batch leaves the table as it was.
            db.endTransaction();
        }
        return result;
    }
}
