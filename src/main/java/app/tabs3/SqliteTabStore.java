/*
 * Persists tab entries as rows of a SQLite "tabs" table keyed by a text _id, using the database
 * from the DatabaseProvider. Writes replace a row by deleting its _id and inserting it again
 * inside a transaction. Reads map the six columns, in fixed order, onto new TabEntry objects.
 * Errors are logged or printed, so callers learn the outcome only from boolean results or from
 * lists that may be partial.
 */
package app.tabs3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.storage.DatabaseProvider;
import app.ui.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SqliteTabStore implements LegacyTabStore {
    public final DatabaseProvider databaseHelper;

    public SqliteTabStore(DatabaseProvider databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Creates the tabs table; flags and last_visited_at default to 0 when an insert leaves them
     * out.
     */
    public static void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tabs("
                + "_id TEXT PRIMARY KEY"
                + ",url TEXT"
                + ",title TEXT"
                + ",file_path TEXT"
                + ",flags INTEGER DEFAULT 0"
                + ",last_visited_at INTEGER DEFAULT 0"
                + ")");
    }

    /**
     * Creates the table only when upgrading from version 10 or earlier; later starting versions
     * are left untouched.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        if (oldVer <= 10) {
            createSchema(db);
        }
    }

    @Override
    public boolean deleteTab(String tabId) {
        if (StringUtils.isEmpty(tabId))
            return false;

        SQLiteDatabase db = databaseHelper.getDatabase();
        // True only if a row with that id existed and was removed.
        return db.delete("tabs", "_id = ?", new String[]{tabId}) > 0;
    }

    @Override
    public List<TabEntry> findTabs(String query, int limit) {
        List<TabEntry> list = new ArrayList<>();
        if (query == null)
            return list;
        query = query.trim();
        if (query.isEmpty())
            return list;

        // In LIKE, _ matches exactly one character, so %_query% finds the text anywhere after the
        // first character. The third argument, query%, catches titles that start with it. Example:
        // query news matches url site/news and title news today.
        String match = "%_" + query + "%";
        String cond = "url like ? or title like ? or title like ?";
        String[] args = new String[]{match, match, query + "%"};
        String order = "last_visited_at desc";
        // A limit of zero or less passes null, meaning no LIMIT clause; rows come newest
        // last_visited_at first.
        String limitText = limit <= 0 ? null : String.valueOf(limit);

        final String table = "tabs";
        // This column order fixes the indexes 0 to 5 read below.
        final String[] columns = "_id url title file_path flags last_visited_at".split(" ");
        try (Cursor cursor = databaseHelper.getDatabase()
                .query(table, columns, cond, args, null, null, order, limitText)) {
            while (cursor.moveToNext()) {
                TabEntry tab = new TabEntry();
                tab.setId(cursor.getString(0));
                tab.setUrl(cursor.getString(1));
                tab.setTitle(cursor.getString(2));
                // A null file_path becomes an empty string in the entry.
                tab.setFilePath(StringUtils.nullToEmpty(cursor.getString(3)));
                tab.setFlags(cursor.getInt(4));
                tab.setLastVisitedAt(cursor.getLong(5));
                list.add(tab);
            }
        } catch (Exception e) {
            // On failure, the entries read so far are still returned.
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean insertTabs(List<TabEntry> list) {
        // Nothing to write counts as success.
        if (list == null || list.isEmpty())
            return true;

        SQLiteDatabase db = databaseHelper.getDatabase();
        int n = 0;
        try {
            db.beginTransaction();
            for (TabEntry tab : list) {
                // Entries without an id are skipped.
                if (StringUtils.isEmpty(tab.getId()))
                    continue;

                // Deleting first makes the insert replace an existing row with the same id instead
                // of failing on the primary key.
                db.delete("tabs", "_id = ?", new String[]{tab.getId()});
                ContentValues cv = new ContentValues();
                cv.put("_id", tab.getId());
                cv.put("url", tab.getUrl());
                cv.put("title", tab.getTitle());
                cv.put("file_path", tab.getFilePath());
                cv.put("flags", tab.getFlags());
                cv.put("last_visited_at", tab.getLastVisitedAt());
                db.insert("tabs", null, cv);
                n += 1;
            }
            // Reached only if no exception was thrown; otherwise endTransaction rolls the whole
            // batch back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            db.endTransaction();
        }
        return n > 0;
    }

    @Override
    public boolean updateTab(TabEntry tab) {
        if (tab == null || StringUtils.isEmpty(tab.getId()))
            return false;

        boolean result = false;
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            db.beginTransaction();
            db.delete("tabs", "_id = ?", new String[]{tab.getId()});
            ContentValues cv = new ContentValues();
            cv.put("_id", tab.getId());
            cv.put("url", tab.getUrl());
            cv.put("title", tab.getTitle());
            cv.put("file_path", tab.getFilePath());
            cv.put("flags", tab.getFlags());
            cv.put("last_visited_at", tab.getLastVisitedAt());
            // insert returns -1 on failure. The transaction is then not marked successful, so
            // endTransaction undoes the delete and the old row stays.
            result = db.insert("tabs", null, cv) > 0;
            if (result)
                db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.w(ex);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public boolean deleteTabs(String[] ids) {
        if (ids == null || ids.length == 0)
            return false;

        int n = 0;
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            db.beginTransaction();
            for (String id : ids) {
                if (StringUtils.isEmpty(id))
                    continue;
                // n counts ids that matched a row, and the result is true if any did.
                if (db.delete("tabs", "_id = ?", new String[]{id}) > 0) {
                    n += 1;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            db.endTransaction();
        }
        return n > 0;
    }

    @Override
    public List<TabEntry> getAllTabs() {
        List<TabEntry> list = new ArrayList<>();
        String table = "tabs";
        final String[] columns = "_id url title file_path flags last_visited_at".split(" ");
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        // No order is given, so rows come back in whatever order SQLite yields them.
        final String orderBy = null;
        try (Cursor cursor = databaseHelper.getDatabase().query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy)) {
            while (cursor.moveToNext()) {
                TabEntry tab = new TabEntry();
                tab.setId(cursor.getString(0));
                tab.setUrl(cursor.getString(1));
                tab.setTitle(cursor.getString(2));
                tab.setFilePath(StringUtils.nullToEmpty(cursor.getString(3)));
                tab.setFlags(cursor.getInt(4));
                tab.setLastVisitedAt(cursor.getLong(5));
                list.add(tab);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        return list;
    }
}
