/*
 * Keeps favorites in the SQLite table favorites, one row per HistoryItem with id, URL, title,
 * display order and timestamps in seconds. Each operation fetches the database from
 * DatabaseProvider, while the static createTable and upgradeTable work on a database passed in.
 * f_order sets list order: getAll sorts by it, save appends new items after the current maximum,
 * and move reorders the getAll list in memory and rewrites positions 0 to n-1. Lookups, listings,
 * save, move and replaceAll catch and print exceptions; the deletes do not.
 */
package app.favorites;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.model.HistoryItem;
import app.storage.DatabaseProvider;
import app.util2.SqlUtils;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqliteFavoriteDao implements FavoriteDao {
    public final DatabaseProvider dbHelper;

    public SqliteFavoriteDao(DatabaseProvider dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static void createTable(SQLiteDatabase db) {
        // Schema for a fresh database; it already has the timestamp columns that upgradeTable adds
        // to older ones, so both paths end with the same columns.
        db.execSQL("CREATE TABLE favorites(f_id INTEGER PRIMARY KEY,f_url TEXT,f_title TEXT,f_order INTEGER,updated_at INTEGER DEFAULT 0,created_at INTEGER DEFAULT 0)");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 3 or older database gets the table in its four-column form here and then also
        // passes the version-8 step, which adds the timestamps.
        if (oldVersion <= 3) {
            db.execSQL("CREATE TABLE favorites(f_id INTEGER PRIMARY KEY,f_url TEXT,f_title TEXT,f_order INTEGER)");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE favorites ADD COLUMN updated_at INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE favorites ADD COLUMN created_at INTEGER DEFAULT 0;");
            // Rows from before the timestamp columns get the upgrade time as both created_at and
            // updated_at instead of 0; the null where clause covers every row.
            ContentValues cv = new ContentValues();
            long utcCurrentTime = System.currentTimeMillis() / 1000;
            cv.put("updated_at", utcCurrentTime);
            cv.put("created_at", utcCurrentTime);

            db.update("favorites", cv, null, null);
        }
    }

    /**
     * 移动收藏项
     */
    @Override
    public void move(int fromPosition, int toPosition) {
        // Positions index this list, which is sorted by f_order and read before the transaction
        // begins.
        List<HistoryItem> favorites = this.getAll();
        SQLiteDatabase db = this.dbHelper.getDatabase();
        // The swaps run inside the transaction, so the finally block always has one to end and
        // the renumbering is applied in full or not at all.
        db.beginTransaction();
        try {
            // Adjacent swaps carry one item to its slot and shift the ones between by one.
            // Example: [A,B,C,D] from 0 to 2 swaps (0,1) then (1,2), giving [B,C,A,D]. An index
            // outside the list throws inside the try, so nothing is written.
            if (toPosition > fromPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(favorites, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(favorites, i, i - 1);
                }
            }
            // Every row is renumbered to its list index, which removes gaps or repeated f_order
            // values; one ContentValues serves all rows because put replaces f_order each pass.
            ContentValues values = new ContentValues();
            int s = favorites.size();
            for (int i = 0; i < s; ++i) {
                values.put("f_order", i);
                db.update("favorites", values, "f_id = ?", new String[]{
                        String.valueOf(favorites.get(i).getId())
                });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An id of 0 or less means insert, anything higher means update of that id. Returns the row
     * id, or -1 for a null item, empty URL, an update that matched no row, or an error.
     */
    @Override
    public int save(HistoryItem favorite) {
        if (favorite == null || favorite.isUrlEmpty()) {
            return -1;
        }
        boolean isAdd = favorite.getId() <= 0;
        int newId = -1;
        SQLiteDatabase db = this.dbHelper.getDatabase();
        try {
            db.beginTransaction();
            // Adding a URL already stored replaces that row, which loses its id, created_at and
            // position; the delete is rolled back only if a later step throws.
            if (isAdd) {
                // 新增
                db.delete("favorites", "f_url = ?", new String[]{favorite.getUrl()});
            }
            int order = favorite.getOrder();
            // a new favorite without an order goes to the end of the list
            if (isAdd && order == -1) {
                // Example: orders 0 to 4 give max 4, so the new item gets 5. If the query throws,
                // the order stays -1.
                try (Cursor cursor = db.rawQuery("select max(f_order) from favorites", null)) {
                    if (cursor.moveToNext()) {
                        order = cursor.getInt(0) + 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ContentValues values = new ContentValues();
            values.put("f_url", favorite.getUrl());
            values.put("f_title", favorite.getTitle());
            values.put("f_order", order);
            long utcCurrentTime = System.currentTimeMillis() / 1000;
            values.put("updated_at", utcCurrentTime);
            if (isAdd) {
                values.put("created_at", utcCurrentTime);
                // SQLiteDatabase.insert returns the new rowid or -1 on failure, narrowed here to
                // int.
                newId = (int) db.insert("favorites", null, values);
            } else {
                int rows = db.update("favorites", values, "f_id = ?", new String[]{String.valueOf(favorite.getId())});
                if (rows > 0) {
                    newId = favorite.getId();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * The trimmed URL is expanded by SqlUtils.expandUrlVariants and a row equal to any variant
     * matches; only the first row returned is used, with no ordering applied.
     */
    @Override
    public HistoryItem findByUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.isEmpty()) {
            return null;
        }
        HistoryItem obj = null;
        String[] urls = SqlUtils.expandUrlVariants(url);
        try (Cursor cursor = this.dbHelper.getDatabase().query("favorites",
                new String[]{"f_id", "f_url", "f_title", "f_order"},
                "f_url in " + SqlUtils.buildPlaceholders(urls.length), urls, null, null, null, "1")) {
            if (cursor.moveToNext()) {
                obj = new HistoryItem();
                obj.setId(cursor.getInt(0));
                obj.setUrl(cursor.getString(1));
                obj.setTitle(cursor.getString(2));
                obj.setOrder(cursor.getInt(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void deleteAll() {
        this.dbHelper.getDatabase().delete("favorites", null, null);
    }

    /**
     * The trimmed string is expanded as in findByUrl, and every row matching any variant is
     * removed.
     */
    @Override
    public void deleteByUrls(String urls) {
        if (urls == null) {
            return;
        }
        urls = urls.trim();
        if (urls.isEmpty()) {
            return;
        }
        String[] urlList = SqlUtils.expandUrlVariants(urls);
        this.dbHelper.getDatabase().delete("favorites",
                "f_url in " + SqlUtils.buildPlaceholders(urlList.length), urlList);
    }

    @Override
    public void deleteById(int favoriteId) {
        this.dbHelper.getDatabase().delete("favorites", "f_id = ?", new String[]{String.valueOf(favoriteId)});
    }

    @Override
    public HistoryItem findById(int favoriteId) {
        // Only negative ids are rejected; the item takes its id from the argument, not the row.
        if (favoriteId < 0) {
            return null;
        }
        HistoryItem obj = null;
        try (Cursor cursor = this.dbHelper.getDatabase().query("favorites", new String[]{"f_url", "f_title", "f_order"},
                "f_id = ?", new String[]{String.valueOf(favoriteId)}, null, null, null, "1")) {
            if (cursor.moveToNext()) {
                obj = new HistoryItem();
                obj.setId(favoriteId);
                obj.setUrl(cursor.getString(0));
                obj.setTitle(cursor.getString(1));
                obj.setOrder(cursor.getInt(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public List<HistoryItem> search(String text, int limit) {
        List<HistoryItem> list = new ArrayList<>();
        // A null selection from SqlUtils.buildLikeSelection returns an empty list without
        // querying.
        Pair<String, String[]> likeSelection = SqlUtils.buildLikeSelection(text,
                "f_title", "f_url");
        if (likeSelection == null) {
            return list;
        }
        // Highest f_id comes first and a limit of zero or less means no limit; createBasic gets
        // only id, URL and title, so f_order is not read.
        try (Cursor cursor = this.dbHelper.getDatabase().query("favorites",
                new String[]{"f_id", "f_url", "f_title"},
                likeSelection.first, likeSelection.second, null, null, "f_id desc", limit <= 0 ? null : String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                list.add(HistoryItem.createBasic(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2)
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<HistoryItem> getAll() {
        List<HistoryItem> list = new ArrayList<>();
        // An error during reading returns the rows collected so far.
        try (Cursor cursor = this.dbHelper.getDatabase().query("favorites",
                new String[]{"f_id", "f_url", "f_title", "f_order"},
                null, null, null, null, "f_order")) {
            while (cursor.moveToNext()) {
                HistoryItem obj = new HistoryItem(cursor.getString(1), cursor.getString(2));
                obj.setId(cursor.getInt(0));
                obj.setOrder(cursor.getInt(3));
                list.add(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 收藏列表替换
     *
     * @param favorites 收藏列表
     */
    @Override
    public void replaceAll(List<HistoryItem> favorites) {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        try {
            db.beginTransaction();
            // Rows are matched by URL, not id: each item removes stored rows with its URL and is
            // inserted anew with a fresh id, its own order, and timestamps left at 0. Rows whose
            // URL is not in the list stay, and when the list repeats a URL the later item wins.
            for (HistoryItem obj : favorites) {
                db.delete("favorites", "f_url = ?", new String[]{String.valueOf(obj.getUrl())});
                ContentValues cv = new ContentValues();
                cv.put("f_url", obj.getUrl());
                cv.put("f_title", obj.getTitle());
                cv.put("f_order", obj.getOrder());
                db.insert("favorites", null, cv);
            }
            // Committed only when every item is written; any exception leaves the table as before.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
