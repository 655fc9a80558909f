/*
 * Reads and writes the rows of one SQLite table as SearchEngine objects, asking the
 * DatabaseProvider for the database on each call. Every read goes through query, which maps
 * columns by their position in COLUMNS and sorts by id. Every write builds its values with
 * toValues, which leaves the id out. Failures are logged and returned as an empty list, null, -1
 * or false rather than thrown. saveAll runs its lookups and writes inside one transaction.
 */
package app.storage.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.browser.core.data.entries.EntryTable;
import app.storage.DatabaseProvider;

import timber.log.Timber;

/**
 * SQLite store of the kv entries (type 1 and type 2 lists: user agents and search engines),
 * reached through HistoryStore.getSyncStore().
 */
public class SyncStore {
    /**
     * query reads cursor columns by index in this order, so reordering these names changes which
     * field gets which value.
     */
    public static final String[] COLUMNS = {"id", "type", "name", "value", "status", "created_at", "modified_at"};

    public final DatabaseProvider databaseProvider;

    public SyncStore(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public List<SearchEngine> getAll() {
        return query(null, null);
    }

    public List<SearchEngine> getAll(int type) {
        return query("type = ?", new String[]{String.valueOf(type)});
    }

    /**
     * Null both when no row has the id and when the query failed, because query swallows errors.
     */
    public SearchEngine getById(int id) {
        List<SearchEngine> list = query("id = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null name returns null without querying, since SQLite selection arguments may not be null.
     * When several rows share a name and type, the one with the lowest id wins.
     */
    public SearchEngine findEntry(String name, int type) {
        if (name == null) {
            return null;
        }
        List<SearchEngine> list = query("name = ? AND type = ?", new String[]{name, String.valueOf(type)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the new row id, or -1 when nothing was written.
     */
    public int insert(SearchEngine entry) {
        try {
            // SQLiteDatabase.insert returns a long, including its own -1 on failure, which is
            // narrowed to int here.
            return (int) databaseProvider.getDatabase().insert(EntryTable.TABLE, null, toValues(entry));
        } catch (Exception e) {
            Timber.e(e);
        }
        return -1;
    }

    public boolean update(int id, SearchEngine entry) {
        try {
            // False also when no row has the id, because then zero rows change.
            return databaseProvider.getDatabase().update(EntryTable.TABLE, toValues(entry),
                    "id = ?", new String[]{String.valueOf(id)}) > 0;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    public void delete(int id) {
        try {
            // Deleting an id that is not stored changes nothing.
            databaseProvider.getDatabase().delete(EntryTable.TABLE, "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Imports entries: one with the name and type of a stored entry replaces that entry's value
     * and status under its stored id, any other is added with a new id. True when all were
     * written.
     */
    public boolean saveAll(List<SearchEngine> entries) {
        // An empty list commits an empty transaction and returns true.
        SQLiteDatabase db = databaseProvider.getDatabase();
        boolean result = false;
        try {
            db.beginTransaction();
            for (SearchEngine entry : entries) {
                SearchEngine stored = findEntry(entry.getName(), entry.getType());
                // Without an id in the values, an update keeps the stored id, and every other
                // column takes the imported value.
                ContentValues cv = toValues(entry);
                if (stored != null) {
                    db.update(EntryTable.TABLE, cv, "id = ?", new String[]{String.valueOf(stored.getId())});
                } else {
                    db.insert(EntryTable.TABLE, null, cv);
                }
            }
            // Reached only after the loop ends without an exception; otherwise endTransaction
            // rolls back every write of the batch.
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // Always ends the transaction, so a failure never leaves the database inside an open
            // one.
            db.endTransaction();
        }
        return result;
    }

    /**
     * A null selection returns every row. An error during iteration returns the rows read so far.
     * The cursor is closed by try-with-resources.
     */
    public final List<SearchEngine> query(String selection, String[] selectionArgs) {
        List<SearchEngine> list = new ArrayList<>();
        try (Cursor c = databaseProvider.getDatabase().query(EntryTable.TABLE, COLUMNS,
                selection, selectionArgs, null, null, "id")) {
            while (c.moveToNext()) {
                // Indexes follow COLUMNS: 0 is id, 2 is name and 3 is value here; 1 is type, 4 is
                // status, and 5 and 6 are the timestamps.
                SearchEngine entry = SearchEngine.create(c.getInt(0), c.getString(2), c.getString(3));
                entry.setType(c.getInt(1));
                entry.setStatus(c.getInt(4));
                entry.setCreatedAt(c.getLong(5));
                entry.setModifiedAt(c.getLong(6));
                list.add(entry);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return list;
    }

    /**
     * The id is left out, so the table assigns it on insert and keeps it on update.
     */
    public static ContentValues toValues(SearchEngine entry) {
        ContentValues cv = new ContentValues();
        cv.put("type", entry.getType());
        cv.put("name", entry.getName());
        cv.put("value", entry.getValue());
        cv.put("status", entry.getStatus());
        cv.put("created_at", entry.getCreatedAt());
        cv.put("modified_at", entry.getModifiedAt());
        return cv;
    }
}
