/*
 * Stores browsing history in one SQLite table, with updated_at in epoch seconds as the ordering
 * key. Every list read projects the four columns from columnNames in a fixed order, which readRow
 * decodes by position, and sorts newest first. save and insertAll delete any existing row for a
 * URL before inserting it, inside a transaction, so rows written through them stay unique per URL.
 * The static createSchema and upgradeSchema methods set up and migrate the table.
 */
package app.history.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util2.SqlUtils;
import app.storage.DatabaseProvider;
import app.data.model.HistoryItem;

import androidx.core.util.Pair;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SqliteHistoryDao implements HistoryDao {
    public final DatabaseProvider dbHelper;

    public SqliteHistoryDao(DatabaseProvider dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static void createSchema(SQLiteDatabase db) {
        String hisCreateSql = "CREATE TABLE history("
                + "id INTEGER PRIMARY KEY,"
                + "url TEXT,"
                + "title TEXT,"
                + "updated_at INTEGER DEFAULT 0)";
        db.execSQL(hisCreateSql);
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 8 lack updated_at. After adding it, every existing row is
        // stamped with the current time in seconds.
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE history ADD COLUMN updated_at INTEGER DEFAULT 0;");
            ContentValues values = new ContentValues();
            values.put("updated_at", System.currentTimeMillis() / 1000);
            db.update("history", values, null, null);
        }
    }

    @Override
    public int deleteSince(long time) {
        SQLiteDatabase db = dbHelper.getDatabase();
        int result = db.delete("history", "updated_at >= ?",
                new String[]{String.valueOf(time)});
        return result;
    }

    /**
     * Reads by position, so it depends on columnNames keeping id, url, title, updated_at in that
     * order.
     */
    public final HistoryItem readRow(Cursor c) {
        HistoryItem item = HistoryItem.createTimed(
                c.getInt(0), c.getString(1),
                c.getString(2), c.getLong(3));
        return item;
    }

    public final String[] columnNames() {
        return new String[]{"id", "url", "title", "updated_at",};
    }

    @Override
    public void deleteByUrl(String url) {
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete("history", "url = ?", new String[]{url});
    }

    @Override
    public void deleteByIds(int... ids) {
        if (ids == null || ids.length == 0) return;
        SQLiteDatabase db = dbHelper.getDatabase();
        String[] idsStr = new String[ids.length];
        for (int pos = 0; pos < ids.length; pos++) {
            idsStr[pos] = String.valueOf(ids[pos]);
        }
        // The ids are bound as string arguments, in order, to the placeholder text from
        // SqlUtils.buildPlaceholders.
        db.delete("history", "id in " + SqlUtils.buildPlaceholders(ids.length), idsStr);
    }

    @Override
    public void deleteById(int id) {
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete("history", "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public List<HistoryItem> loadPage(int offOffset, int pageSize) {
        List<HistoryItem> list = new ArrayList<>();
        // SQLite reads "offset,count" as LIMIT count OFFSET offset, so offOffset 40 and pageSize
        // 20 return rows 41 to 60 of the newest-first order.
        try (Cursor c = dbHelper.getDatabase().query("history", columnNames(), null, null, null, null, "updated_at DESC",
                offOffset + "," + pageSize)) {
            while (c.moveToNext()) {
                list.add(readRow(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Timber.d("get paged histories: %d %d: %d", offOffset, pageSize, list.size());
        return list;
    }

    @Override
    public List<HistoryItem> loadAll() {
        List<HistoryItem> list = new ArrayList<>();
        try (Cursor c = dbHelper.getDatabase().query("history", columnNames(), null, null, null, null, "updated_at DESC", null)) {
            while (c.moveToNext()) {
                list.add(readRow(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<Pair<Long, Integer>> countByDay() {
        List<Pair<Long, Integer>> stats = new ArrayList<>();
        // The zone's raw offset in seconds is added before bucketing, so days break at local
        // midnight rather than UTC midnight.
        int offset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
        // The first pair counts rows updated within the last hour and is keyed by that cutoff; the
        // aggregate query yields one row.
        long endTS = System.currentTimeMillis() / 1000 - 3600;

        try (Cursor c = dbHelper.getDatabase().rawQuery("select count(id) from history where updated_at >= ?;",
                new String[]{String.valueOf(endTS)});) {
            while (c.moveToNext()) {
                stats.add(new Pair<>(endTS, c.getInt(0)));
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        // Groups rows by local day index, then converts each key back to the epoch second of that
        // local midnight. With offset 3600, updated_at 90000 gives 93600/86400 = 1, and 86400*1 -
        // 3600 = 82800.
        try (Cursor c = dbHelper.getDatabase().rawQuery("select (updated_at+" + offset + ")/86400 as range_id, count(id) from history group by range_id;", null)) {
            while (c.moveToNext()) {
                long timeStamp = 86400L * c.getLong(0) - offset;
                stats.add(new Pair<>(timeStamp, c.getInt(1)));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return stats;
    }

    @Override
    public void save(String url, String title) {
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            db.beginTransaction();

            // Deleting the URL first inside the transaction replaces any earlier visit, so the
            // page appears once with the new title and time.
            db.delete("history", "url = ?", new String[]{url});

            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("url", url);
            values.put("updated_at", System.currentTimeMillis() / 1000);
            db.insert("history", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<HistoryItem> loadRecent(int count) {
        List<HistoryItem> list = new ArrayList<>();
        try (Cursor c = dbHelper.getDatabase().query("history", columnNames(), null, null, null, null, "updated_at DESC", String.valueOf(count));) {
            while (c.moveToNext()) {
                list.add(readRow(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<HistoryItem> search(String keyword, int limit) {
        List<HistoryItem> list = new ArrayList<>();
        Pair<String, String[]> pair = SqlUtils.buildLikeSelection(keyword, "title", "url");
        // When SqlUtils.buildLikeSelection returns null, the method returns an empty list without
        // querying.
        if (pair == null) {
            return list;
        }
        // Matches the keyword against title and url through the built selection; a limit of zero
        // or less drops the LIMIT clause.
        try (Cursor c = dbHelper.getDatabase().query("history", columnNames(),
                pair.first, pair.second,
                null, null, "updated_at desc",
                limit <= 0 ? null : String.valueOf(limit));
        ) {
            while (c.moveToNext()) {
                list.add(readRow(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void clear() {
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete("history", null, null);
    }

    @Override
    public int insertAll(List<HistoryItem> items) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        int count = 0;
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            // items without a timestamp get distinct, increasing fake times so their order stays defined
            long fakeUpdateAt = System.currentTimeMillis() / 1000 - items.size();
            for (HistoryItem item : items) {
                // Removing the URL's existing row first keeps URLs unique, and a later duplicate
                // in the same list replaces the earlier one.
                db.delete("history", "url = ?", new String[]{item.getUrl()});

                values.clear();
                values.put("url", item.getUrl());
                values.put("title", item.getTitle());
                values.put("updated_at", item.getUpdatedAt() == 0L ? fakeUpdateAt : item.getUpdatedAt());
                ++fakeUpdateAt;

                long rowId = db.insert("history", null, values);
                // insert returns -1 on failure, so only rows actually inserted are counted.
                if (rowId > 0L) {
                    count++;
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; after an exception, all
            // rows from this call are rolled back.
            db.endTransaction();
        }
        return count;
    }
}
