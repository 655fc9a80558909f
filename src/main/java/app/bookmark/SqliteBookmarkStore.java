/*
 * Stores bookmark items and folders in two SQLite tables, bookmark_items and bookmark_folders, and
 * maps their rows to BookmarkItem and BookmarkFolder objects. Every method gets its database from
 * the shared DatabaseProvider, and readers pick cursor columns by position, so each projection
 * array and its getString/getInt/getLong indexes must stay in step. Multi-row writes run inside
 * one transaction, so a thrown exception rolls back the whole batch. Most methods log failures
 * with Timber and return false, null, 0 or an empty collection instead of throwing. createTables,
 * usually reached through migrate, must have run before any other method can find its table.
 */
package app.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;
import timber.log.Timber;
import app.storage.DatabaseProvider;
import app.ui.util.ArrayUtils;
import app.ui.util.StringUtils;
import app.util2.SqlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static app.util2.StringUtils.isBlank;

/**
 * 使用 Sqlite 数据库存储书签
 */
public class SqliteBookmarkStore implements BookmarkDataSource {

    /**
     * Source of the SQLiteDatabase; every method calls getDatabase on it per operation instead of
     * keeping a database of its own.
     */
    public final DatabaseProvider helper;

    public SqliteBookmarkStore(DatabaseProvider helper) {
        this.helper = helper;
    }

    /**
     * Builds both tables with text primary keys and timestamp columns that default to 0. It must
     * run only on a database that lacks them, because CREATE TABLE without IF NOT EXISTS fails
     * when the table already exists.
     */
    public static void createTables(SQLiteDatabase db) {
        final String tb1 = "bookmark_items";
        String sql =
                "CREATE TABLE " + tb1 + "(" +
                        "_id TEXT PRIMARY KEY," +
                        "url TEXT," +
                        "title TEXT," +
                        "folder_id TEXT," +
                        "ordering INTEGER," +
                        "last_updated_at INTEGER DEFAULT 0," +
                        "created_at INTEGER DEFAULT 0" +
                        ")";
        db.execSQL(sql);
        final String tb2 = "bookmark_folders";
        sql = "CREATE TABLE " + tb2 + "(" +
                "_id TEXT PRIMARY KEY," +
                "title TEXT," +
                "parent_folder_id TEXT," +
                "ordering INTEGER," +
                "created_at INTEGER DEFAULT 0," +
                "last_updated_at INTEGER DEFAULT 0" +
                ")";
        db.execSQL(sql);
    }

    /**
     * Creates the bookmark tables for any database whose old schema version is 9 or lower;
     * newVersion plays no part, and for higher versions this does nothing.
     */
    public static void migrate(final SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 9) {
            createTables(db);
        }
    }

    /**
     * Returns the stored item whose url equals any variant of the given URL, picking the lowest
     * ordering when several rows match. Returns null for a blank URL, when nothing matches, or
     * when the query throws.
     */
    @Override
    public BookmarkItem findItemByUrl(String url) {
        if (isBlank(url)) {
            return null;
        }
        // The IN clause gets one placeholder per variant, so the bind argument count always equals
        // the number of question marks.
        String[] urlVariant = SqlUtils.expandUrlVariants(url);
        final String table = "bookmark_items";
        try (Cursor c = helper.getDatabase().query(
                table,
                new String[]{"_id", "url", "title", "folder_id", "ordering", "last_updated_at", "created_at"},
                "url in " + SqlUtils.buildPlaceholders(urlVariant.length), urlVariant,
                null,
                null,
                "ordering",
                "1"
        );

        ) {
            // Runs before the first moveToNext so the 4 MiB window set by checkCursor applies when
            // rows are read.
            checkCursor(c);
            if (c.moveToNext()) {
                BookmarkItem item = new BookmarkItem();
                item.setId(c.getString(0));
                item.setUrl(c.getString(1));
                item.setTitle(c.getString(2));
                // A NULL folder_id is mapped to the empty string, the same rule the other item
                // readers use.
                item.setFolderId(StringUtils.nullToEmpty(c.getString(3)));
                item.setOrder(c.getInt(4));
                item.setUpdatedAt(c.getLong(5));
                item.setCreatedAt(c.getLong(6));
                return item;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return null;
    }


    /**
     * Returns true only when at least one row had this _id. Unlike most methods here, it has no
     * catch, so database errors reach the caller.
     */
    @Override
    public boolean deleteItem(String id) {
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        SQLiteDatabase db = helper.getDatabase();
        int deletedCount = db.delete("bookmark_items", "_id = ?", new String[]{id});
        return deletedCount > 0;
    }

    /**
     * Inserts the item as the newest entry of its folder, replacing any row that has the same URL.
     * Returns false for a null item, an empty id or a blank URL, and also when the insert fails.
     */
    @Override
    public boolean updateItem(BookmarkItem item) {
        if (item == null) {
            return false;
        }
        if (StringUtils.isEmpty(item.getId())) {
            return false;
        }
        if (isBlank(item.getUrl())) {
            return false;
        }
        boolean changed = false;
        SQLiteDatabase db = helper.getDatabase();
        try {
            db.beginTransaction();
            final String table = "bookmark_items";
            // Removing rows with this URL first keeps one row per URL. Because it runs before the
            // MAX query, an old copy of this same URL is no longer counted when the next ordering
            // is chosen.
            db.delete(table, "url = ?", new String[]{item.getUrl()});
            int order = 0;
            // Finds the largest ordering in the target folder so the item can be appended after
            // it.
            try (Cursor cursor = db.rawQuery("SELECT MAX(ordering) FROM " + table + " WHERE folder_id = ?", new String[]{item.getFolderId()})
            ) {
                if (cursor.moveToNext()) {
                    // MAX over an empty folder yields NULL, which getInt reads as 0, so the first
                    // item gets ordering 1. A folder whose largest ordering is 4 gives 5.
                    order = cursor.getInt(0) + 1;
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
            // The caller's object is changed too, so after the call it carries the ordering that
            // was stored.
            item.setOrder(order);
            ContentValues values = new ContentValues();
            values.put("_id", item.getId());
            values.put("url", item.getUrl());
            values.put("title", item.getTitle());
            values.put("folder_id", item.getFolderId());
            values.put("ordering", item.getOrder());
            values.put("last_updated_at", item.getUpdatedAt());
            values.put("created_at", item.getCreatedAt());
            // insert returns the new row id, or -1 on failure such as an _id that already exists
            // under a different URL, so only a positive id counts as a change.
            long res = db.insert(table, null, values);
            if (res > 0) {
                changed = true;
            }
            // Reached even when the insert returned -1, so the URL delete above is still committed
            // in that case.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    /**
     * Overwrites every column except _id of the row fromId with the values from toItem, keeping
     * the row's id. Returns true whenever update does not throw, even if no row has that id.
     */
    @Override
    public boolean moveItem(String fromId, BookmarkItem toItem) {
        if (StringUtils.isEmpty(fromId)) {
            return false;
        }
        if (toItem == null) {
            return false;
        }
        if (isBlank(toItem.getUrl())) {
            return false;
        }
        boolean changed = false;
        SQLiteDatabase db = helper.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("url", toItem.getUrl());
            values.put("title", toItem.getTitle());
            values.put("folder_id", toItem.getFolderId());
            values.put("ordering", toItem.getOrder());
            values.put("last_updated_at", toItem.getUpdatedAt());
            values.put("created_at", toItem.getCreatedAt());
            db.update("bookmark_items", values, "_id = ?", new String[]{fromId});
            changed = true;
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return changed;
    }

    /**
     * Writes each item's fields onto the row with the same _id in one transaction. Entries that
     * are null or have an empty id or blank URL are skipped. The method returns true only when no
     * entry was skipped and the loop finished, because count grows per update call and not per
     * matched row.
     */
    @Override
    public boolean updateItems(List<BookmarkItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        int count = 0;
        SQLiteDatabase db = helper.getDatabase();
        try {
            db.beginTransaction();
            for (BookmarkItem entry : items) {
                if (null == entry
                        || StringUtils.isEmpty(entry.getId())
                        || isBlank(entry.getUrl())
                ) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("url", entry.getUrl());
                values.put("title", entry.getTitle());
                values.put("folder_id", entry.getFolderId());
                values.put("ordering", entry.getOrder());
                values.put("last_updated_at", entry.getUpdatedAt());
                values.put("created_at", entry.getCreatedAt());
                db.update("bookmark_items", values, "_id = ?", new String[]{entry.getId()});
                count++;
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            db.endTransaction();
        }
        // Example: three items with one blank URL give count 2 against size 3, so the result is
        // false although the other two rows were written and committed.
        return count == items.size();
    }

    /**
     * Deletes each listed item id in one transaction; ids that match no row are ignored. Returns
     * false only for null or empty input or when a delete throws.
     */
    @Override
    public boolean deleteItems(String... ids) {
        if (ids == null || 0 == ids.length) {
            return false;
        }
        SQLiteDatabase db = helper.getDatabase();
        try {
            db.beginTransaction();
            for (String id : ids) {
                db.delete("bookmark_items", "_id = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
            // The finally block still runs endTransaction before this return, and since
            // setTransactionSuccessful was not reached, every delete in the batch is rolled back.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Removes every item whose folder_id is one of the given ids. Rows in bookmark_folders are
     * left in place.
     */
    @Override
    public boolean purgeFolders(String... folderIds) {
        if (folderIds == null || 0 == folderIds.length) {
            return false;
        }
        SQLiteDatabase db = helper.getDatabase();
        try {
            db.beginTransaction();
            for (String folderId : folderIds) {
                db.delete("bookmark_items", "folder_id = ?", new String[]{folderId});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Lists the items stored directly in one folder, with folderId copied from the argument
     * instead of read back. A null id yields an empty list, while the empty string is a valid id.
     * There is no ORDER BY, so callers cannot rely on row order.
     */
    @Override
    public List<BookmarkItem> getItemsInFolder(String folderId) {
        if (null == folderId) {
            return Collections.emptyList();
        }
        List<BookmarkItem> items = new ArrayList<>();
        try (Cursor c = helper.getDatabase().query("bookmark_items",
                new String[]{"_id", "url", "title", "ordering", "last_updated_at", "created_at"},
                "folder_id = ?",
                new String[]{folderId},
                null, null, null
        )
        ) {
            checkCursor(c);
            while (c.moveToNext()) {
                BookmarkItem item = new BookmarkItem();
                item.setId(c.getString(0));
                item.setUrl(c.getString(1));
                item.setTitle(c.getString(2));
                item.setFolderId(folderId);
                item.setOrder(c.getInt(3));
                item.setUpdatedAt(c.getLong(4));
                item.setCreatedAt(c.getLong(5));
                items.add(item);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return items;

    }

    /**
     * Counts items per folder_id using GROUP BY, keyed by folder id. Folders with no items produce
     * no group and are absent from the map. Returns an empty map when the query throws.
     */
    @Override
    public Map<String, Integer> countItemsByIds(String... ids) {
        final String by;
        final String[] args;
        // With no ids there is no WHERE clause, so every folder_id present in the table is
        // counted.
        if (null == ids || 0 == ids.length) {
            by = null;
            args = null;
        } else {
            // Example: one id gives "folder_id = ?", and three ids give an IN list with three
            // placeholders bound to those ids.
            if (1 == ids.length) {
                by = "folder_id = ?";
            } else {
                by = "folder_id in " + SqlUtils.buildPlaceholders(ids.length);
            }
            args = ids;
        }

        try (Cursor c = helper.getDatabase().query("bookmark_items",
                new String[]{"folder_id", "COUNT(*)"},
                by,
                args,
                "folder_id",
                null,
                null
        )
        ) {
            Map<String, Integer> map = new HashMap<>();
            while (c.moveToNext()) {
                // Rows whose folder_id is NULL are stored under the empty-string key, so they
                // merge with rows stored as "".
                map.put(StringUtils.emptyIfNull(c.getString(0)), c.getInt(1));
            }
            return map;
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return Collections.emptyMap();
    }

    /**
     * Returns the current largest ordering itself, not the next free slot. The result is 0 for a
     * null id, an empty folder or a failed query, which callers cannot tell apart from a folder
     * whose largest ordering is 0.
     */
    @Override
    public int getMaxItemOrder(String folderId) {
        if (null == folderId) {
            return 0;
        }
        // It is 0 when the folder has no items, because MAX yields NULL.
        int maxOrder = 0;
        SQLiteDatabase db = helper.getDatabase();
        try (Cursor c = db.rawQuery("SELECT MAX(ordering) FROM bookmark_items WHERE folder_id = ?", new String[]{folderId})
        ) {
            if (c.moveToNext()) {
                maxOrder = c.getInt(0);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return maxOrder;
    }

    /**
     * Passes a window size of 4 * 1024 * 1024 = 4,194,304 bytes to SqlUtils.setCursorWindow. Only
     * the item readers call it, each before its first moveToNext.
     */
    public final void checkCursor(Cursor cursor) {
        SqlUtils.setCursorWindow(cursor, 4 * 1024 * 1024);
    }

    /**
     * Loads a folder by primary key; since _id is unique, the ordering and limit can select at
     * most one row. Returns null for an empty id, a missing row or a failed query.
     */
    @Override
    public BookmarkFolder getFolder(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        try (Cursor c = helper.getDatabase().query(
                "bookmark_folders",
                new String[]{"title", "parent_folder_id", "ordering", "last_updated_at", "created_at"},
                "_id = ?", new String[]{id},
                null,
                null,
                "ordering",
                "1"
        );
        ) {
            if (c.moveToNext()) {
                BookmarkFolder folder = new BookmarkFolder();
                folder.setId(id);
                folder.setTitle(c.getString(0));
                folder.setParentFolderId(StringUtils.nullToEmpty(c.getString(1)));
                folder.setOrder(c.getInt(2));
                folder.setUpdatedAt(c.getLong(3));
                folder.setCreatedAt(c.getLong(4));
                return folder;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return null;
    }

    /**
     * Inserts the folder with an ordering one higher than the largest ordering of any folder in
     * the table, whatever its parent. Returns false for a null folder or an empty id, and when the
     * insert reports failure.
     */
    @Override
    public boolean updateFolder(BookmarkFolder folder) {
        if (null == folder || StringUtils.isEmpty(folder.getId())) {
            return false;
        }
        boolean changed = false;
        SQLiteDatabase db = helper.getDatabase();
        try {
            db.beginTransaction();
            int order = 0;
            // An empty table gives NULL, read as 0, so the first folder gets ordering 1. If the
            // largest ordering in the whole table is 7, the new folder gets 8.
            try (Cursor cursor = db.rawQuery("select max(ordering) from bookmark_folders", null)) {
                if (cursor.moveToNext()) {
                    order = 1 + cursor.getInt(0);
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
            // Sets the ordering on the caller's object as well, matching the stored row.
            folder.setOrder(order);
            ContentValues values = new ContentValues();
            values.put("_id", folder.getId());
            values.put("title", folder.getTitle());
            values.put("parent_folder_id", folder.getParentFolderId());
            values.put("ordering", folder.getOrder());
            values.put("last_updated_at", folder.getUpdatedAt());
            values.put("created_at", folder.getCreatedAt());
            // An existing _id makes insert return -1 instead of throwing, so the result is false
            // while the transaction still commits.
            long res = db.insert("bookmark_folders", null, values);
            if (res > 0) {
                changed = true;
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    /**
     * Copies toFolder's fields onto the row fromId, keeping its id. Unlike moveItem, this returns
     * true only when a row actually matched.
     */
    @Override
    public boolean replaceFolder(String fromId, BookmarkFolder toFolder) {
        if (StringUtils.isEmpty(fromId)) {
            return false;
        }
        if (null == toFolder) {
            return false;
        }
        boolean changed = false;
        SQLiteDatabase db = helper.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("title", toFolder.getTitle());
            values.put("parent_folder_id", toFolder.getParentFolderId());
            values.put("ordering", toFolder.getOrder());
            values.put("last_updated_at", toFolder.getUpdatedAt());
            values.put("created_at", toFolder.getCreatedAt());
            int updated = db.update("bookmark_folders", values, "_id = ?", new String[]{fromId});
            if (updated > 0) {
                changed = true;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return changed;
    }

    /**
     * Updates each folder row by _id in one transaction, skipping null entries and empty ids. As
     * in updateItems, true means no entry was skipped, not that every id matched a row.
     */
    @Override
    public boolean updateFolders(List<BookmarkFolder> folders) {
        if (null == folders || folders.isEmpty()) {
            return false;
        }
        int count = 0;
        SQLiteDatabase db = helper.getDatabase();
        try {
            db.beginTransaction();
            for (BookmarkFolder d : folders) {
                if (null == d || StringUtils.isEmpty(d.getId())) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("title", d.getTitle());
                values.put("parent_folder_id", d.getParentFolderId());
                values.put("ordering", d.getOrder());
                values.put("last_updated_at", d.getUpdatedAt());
                values.put("created_at", d.getCreatedAt());
                db.update("bookmark_folders", values, "_id = ?", new String[]{d.getId()});
                count++;
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            db.endTransaction();
        }
        return count == folders.size();
    }

    /**
     * Deletes folder rows by id in one transaction. Items that point to these folders and child
     * folders are not touched; purgeFolders handles items.
     */
    @Override
    public boolean deleteFolders(String... ids) {
        if (null == ids || 0 == ids.length) {
            return false;
        }
        SQLiteDatabase db = helper.getDatabase();
        try {
            db.beginTransaction();
            for (String id : ids) {
                db.delete("bookmark_folders", "_id = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e(ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Lists folders whose parent_folder_id equals the argument, setting the parent from the
     * argument. A null parent yields an empty list, and the result has no guaranteed order.
     */
    @Override
    public List<BookmarkFolder> getSubfolders(String parentFolderId) {
        if (null == parentFolderId) {
            return Collections.emptyList();
        }
        List<BookmarkFolder> folderList = new ArrayList<>();
        try (Cursor c = helper.getDatabase().query(
                "bookmark_folders",
                new String[]{"_id", "title", "ordering", "last_updated_at", "created_at"},
                "parent_folder_id = ?", new String[]{parentFolderId},
                null, null, null
        )
        ) {
            while (c.moveToNext()) {
                BookmarkFolder folder = new BookmarkFolder();
                folder.setId(c.getString(0));
                folder.setTitle(c.getString(1));
                folder.setParentFolderId(parentFolderId);
                folder.setOrder(c.getInt(2));
                folder.setUpdatedAt(c.getLong(3));
                folder.setCreatedAt(c.getLong(4));
                folderList.add(folder);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return folderList;
    }

    /**
     * Counts child folders per parent_folder_id with the same query shape as countItemsByIds: no
     * ids means the whole table, one id uses "=", and several ids use an IN list. Parents with no
     * children are absent, and NULL parents appear under the "" key.
     */
    @Override
    public Map<String, Integer> countFoldersByIds(String... ids) {
        final String by;
        final String[] args;
        if (null == ids || 0 == ids.length) {
            by = null;
            args = null;
        } else {
            if (1 == ids.length) {
                by = "parent_folder_id = ?";
            } else {
                by = "parent_folder_id in " + SqlUtils.buildPlaceholders(ids.length);
            }
            args = ids;
        }

        try (Cursor c = helper.getDatabase().query("bookmark_folders",
                new String[]{"parent_folder_id", "COUNT(*)"},
                by,
                args,
                "parent_folder_id",
                null,
                null
        )
        ) {
            Map<String, Integer> map = new HashMap<>();
            while (c.moveToNext()) {
                map.put(StringUtils.emptyIfNull(c.getString(0)), c.getInt(1));
            }
            return map;
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return Collections.emptyMap();
    }

    /**
     * Returns the largest child ordering under parentId, not plus one. It is 0 for a null id, no
     * children (MAX yields NULL) or a failed query.
     */
    @Override
    public int getMaxSubfolderOrder(String parentId) {
        if (null == parentId) {
            return 0;
        }
        int maxOrder = 0;
        SQLiteDatabase db = helper.getDatabase();
        try (Cursor c = db.rawQuery("SELECT MAX(ordering) FROM bookmark_folders WHERE parent_folder_id = ?", new String[]{parentId})
        ) {
            if (c.moveToNext()) {
                maxOrder = c.getInt(0);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return maxOrder;

    }

    /**
     * True when at least one folder row has this id. A blank id is rejected before any query, and
     * there is no catch, so database errors propagate.
     */
    @Override
    public boolean containsFolder(String id) {
        if (isBlank(id)) {
            return false;
        }

        SQLiteDatabase db = helper.getDatabase();
        long res = DatabaseUtils.queryNumEntries(
                db, "bookmark_folders",
                "_id = ?", new String[]{id}
        );
        if (res > 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads one item by primary key with the same column mapping as findItemByUrl, except the id
     * is copied from the argument. Returns null when the id is empty, the row is missing or the
     * query throws.
     */
    @Override
    public BookmarkItem getItemById(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        try (Cursor c = helper.getDatabase().query(
                "bookmark_items",
                new String[]{"url", "title", "folder_id", "ordering", "last_updated_at", "created_at"},
                "_id = ?", new String[]{id},
                null,
                null,
                "ordering",
                "1"
        );
        ) {
            checkCursor(c);
            if (c.moveToNext()) {
                BookmarkItem e = new BookmarkItem();
                e.setId(id);
                e.setUrl(c.getString(0));
                e.setTitle(c.getString(1));
                e.setFolderId(StringUtils.nullToEmpty(c.getString(2)));
                e.setOrder(c.getInt(3));
                e.setUpdatedAt(c.getLong(4));
                e.setCreatedAt(c.getLong(5));
                return e;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return null;
    }

    /**
     * Deletes every row of bookmark_folders and leaves bookmark_items unchanged. Returns true only
     * if at least one row was removed, so an already empty table gives false.
     */
    @Override
    public boolean clearAll() {
        SQLiteDatabase db = helper.getDatabase();
        int res = db.delete("bookmark_folders", null, null);
        if (res > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes every row of bookmark_items and leaves bookmark_folders unchanged. Returns false
     * when the table was already empty.
     */
    @Override
    public boolean reset() {
        SQLiteDatabase db = helper.getDatabase();
        int res = db.delete("bookmark_items", null, null);
        if (res > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads every item in no set order. If reading fails partway, the rows already mapped are
     * still returned, because the list is returned after the catch.
     */
    @Override
    public List<BookmarkItem> getAllItems() {
        List<BookmarkItem> items = new ArrayList<>();
        try (Cursor c = helper.getDatabase().query(
                "bookmark_items",
                new String[]{"_id", "url", "title", "folder_id", "ordering", "last_updated_at", "created_at"},
                null, null,
                null,
                null,
                null
        );
        ) {
            checkCursor(c);
            while (c.moveToNext()) {
                BookmarkItem e = new BookmarkItem();
                e.setId(c.getString(0));
                e.setUrl(c.getString(1));
                e.setTitle(c.getString(2));
                e.setFolderId(StringUtils.nullToEmpty(c.getString(3)));
                e.setOrder(c.getInt(4));
                e.setUpdatedAt(c.getLong(5));
                e.setCreatedAt(c.getLong(6));
                items.add(e);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return items;
    }

    /**
     * Reads every folder with NULL parents mapped to "". Like getAllItems, it returns whatever was
     * read before any failure.
     */
    @Override
    public List<BookmarkFolder> getAllFolders() {
        List<BookmarkFolder> folders = new ArrayList<>();
        try (Cursor c = helper.getDatabase().query(
                "bookmark_folders",
                new String[]{"_id", "title", "parent_folder_id", "ordering", "last_updated_at", "created_at"},
                null, null,
                null,
                null,
                null
        );
        ) {
            while (c.moveToNext()) {
                BookmarkFolder e = new BookmarkFolder();
                e.setId(c.getString(0));
                e.setTitle(c.getString(1));
                e.setParentFolderId(StringUtils.nullToEmpty(c.getString(2)));
                e.setOrder(c.getInt(3));
                e.setUpdatedAt(c.getLong(4));
                e.setCreatedAt(c.getLong(5));
                folders.add(e);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return folders;
    }

    /**
     * Finds a folder by exact title match, choosing the lowest ordering when several folders share
     * the title. Returns null for an empty title, no match or a failed query.
     */
    @Override
    public BookmarkFolder findFolderByTitle(String title) {
        if (StringUtils.isEmpty(title)) {
            return null;
        }
        try (Cursor c = helper.getDatabase().query(
                "bookmark_folders",
                new String[]{"_id", "parent_folder_id", "ordering", "last_updated_at", "created_at"},
                "title = ?", new String[]{title},
                null,
                null,
                "ordering",
                "1"
        );
        ) {
            if (c.moveToNext()) {
                BookmarkFolder folder = new BookmarkFolder();
                folder.setId(c.getString(0));
                folder.setTitle(title);
                folder.setParentFolderId(StringUtils.nullToEmpty(c.getString(1)));
                folder.setOrder(c.getInt(2));
                folder.setUpdatedAt(c.getLong(3));
                folder.setCreatedAt(c.getLong(4));
                return folder;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return null;
    }

    /**
     * Writes the given folders and items in one transaction, keeping the orderings they carry, and
     * returns how many entries were written. It returns 0 when both lists are null or empty, or
     * when anything throws, in which case nothing is committed.
     */
    @Override
    public int replaceAll(List<BookmarkFolder> folders, List<BookmarkItem> items) {
        // It proceeds when at least one list has entries; the other may be null, which the null
        // checks below allow.
        if ((null == folders || folders.isEmpty()) && ((items == null || items.isEmpty()))) {
            return 0;
        }
        SQLiteDatabase db = helper.getDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            if (folders != null) {
                for (BookmarkFolder d : folders) {
                    // Entries with an empty id are skipped without counting. A null element throws
                    // here, which sends control to the catch and rolls back the whole batch.
                    if (StringUtils.isEmpty(d.getId())) {
                        continue;
                    }
                    // Folders are replaced by _id: any old row with the same id is removed before
                    // the insert, so re-importing the same folder updates it.
                    db.delete("bookmark_folders", "_id = ?", new String[]{d.getId()});
                    ContentValues values = new ContentValues();
                    values.put("_id", d.getId());
                    values.put("title", d.getTitle());
                    // NULL parents are stored as "" so they match the empty-string parent id that
                    // readers produce.
                    values.put("parent_folder_id", StringUtils.nullToEmpty(d.getParentFolderId()));
                    values.put("ordering", d.getOrder());
                    values.put("last_updated_at", d.getUpdatedAt());
                    values.put("created_at", d.getCreatedAt());
                    db.insert("bookmark_folders", null, values);
                    // count grows once per processed entry, whatever insert returned.
                    count++;
                }
            }
            if (items != null) {
                for (BookmarkItem entry : items) {
                    if (StringUtils.isEmpty(entry.getId())
                            || isBlank(entry.getUrl())
                    ) {
                        continue;
                    }
                    // Items are replaced by URL, not by _id, which keeps one row per URL as
                    // updateItem does. If the _id still exists under another URL, insert returns
                    // -1 and the entry is still counted.
                    db.delete("bookmark_items", "url = ?", new String[]{entry.getUrl()});
                    ContentValues values = new ContentValues();
                    values.put("_id", entry.getId());
                    values.put("url", entry.getUrl());
                    values.put("title", entry.getTitle());
                    values.put("folder_id", StringUtils.nullToEmpty(entry.getFolderId()));
                    values.put("ordering", entry.getOrder());
                    values.put("last_updated_at", entry.getUpdatedAt());
                    values.put("created_at", entry.getCreatedAt());
                    db.insert("bookmark_items", null, values);
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.w(ex);
            // finally runs endTransaction before this return, and because setTransactionSuccessful
            // was skipped, every delete and insert of the call is rolled back.
            return 0;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Searches items whose title or url match the LIKE selection built by SqlUtils, optionally
     * limited to some folders and a maximum count. A null selection from SqlUtils means no search
     * is run and an empty list is returned.
     */
    @Override
    public List<BookmarkItem> searchItems(String query, String[] folderIds, int limit) {
        Pair<String, String[]> pair = SqlUtils.buildLikeSelection(query, "title", "url");
        if (null == pair) {
            return Collections.emptyList();
        }
        List<BookmarkItem> resultList = new ArrayList<>();
        final String selections;
        final String[] selectionArgs;

        // With no folder ids the LIKE selection is used alone, so every folder is searched.
        if (null == folderIds || 0 == folderIds.length) {
            selections = pair.first;
            selectionArgs = pair.second;
        } else {
            // The parentheses are needed because AND binds tighter than OR; without them the
            // folder filter would apply to only the first LIKE term of a multi-term selection.
            selections = "folder_id in " + SqlUtils.buildPlaceholders(folderIds.length)
                    + " and (" + pair.first + ")";
            // Folder ids come first in the arguments because their placeholders come first in the
            // selection string, and the LIKE arguments follow in their own order.
            selectionArgs = ArrayUtils.concat(folderIds, pair.second);
        }

        Cursor c = null;
        try {
            // A limit of 0 or less passes null, which leaves the query without a LIMIT clause.
            c = helper.getDatabase().query(
                    "bookmark_items",
                    new String[]{"_id", "url", "title", "folder_id", "ordering", "last_updated_at", "created_at"},
                    selections, selectionArgs,
                    null,
                    null,
                    null,
                    limit <= 0 ? null : String.valueOf(limit)
            );
            checkCursor(c);
            while (c.moveToNext()) {
                BookmarkItem e = new BookmarkItem();
                e.setId(c.getString(0));
                e.setUrl(c.getString(1));
                e.setTitle(c.getString(2));
                e.setFolderId(StringUtils.nullToEmpty(c.getString(3)));
                e.setOrder(c.getInt(4));
                e.setUpdatedAt(c.getLong(5));
                e.setCreatedAt(c.getLong(6));
                resultList.add(e);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            // The cursor is closed by hand here rather than by try-with-resources, and an error
            // while closing is logged, not thrown.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        return resultList;
    }


    /**
     * Finds folders whose title contains the trimmed query, optionally only under the given
     * parents and up to limit rows. A null or whitespace-only query returns an empty list.
     */
    @Override
    public List<BookmarkFolder> searchFolders(String query, String[] parentFolderIds, int limit) {
        if (null == query) {
            return Collections.emptyList();
        }
        query = query.trim();
        if (query.isEmpty()) {
            return Collections.emptyList();
        }

        List<BookmarkFolder> folders = new ArrayList<>();

        final String selectionString;
        final String[] selectionArgs;
        // In LIKE, "_" matches exactly one character, so the first pattern finds the query after
        // at least one character and the second finds it at the start. Together they match it
        // anywhere. Example: "ab" gives "%_ab%", which matches "xab", and "ab%", which matches
        // "abc". Percent or underscore characters in the query itself also act as wildcards.
        final String likeBegin = "%_" + query + "%";
        final String likeStart = query + "%";
        if (null == parentFolderIds || 0 == parentFolderIds.length) {
            selectionString = "title like ? or title like ?";
            selectionArgs = new String[]{likeBegin, likeStart};
        } else {
            // As in searchItems, the parentheses keep the parent filter applied to both title
            // patterns rather than only the first.
            selectionString = "parent_folder_id in " + SqlUtils.buildPlaceholders(parentFolderIds.length)
                    + " and (title like ? or title like ?)";
            // Argument layout mirrors the placeholders. Example: two parents give [p0, p1,
            // likeBegin, likeStart], with the two patterns always in the last two slots.
            selectionArgs = new String[parentFolderIds.length + 2];
            System.arraycopy(parentFolderIds, 0, selectionArgs, 0, parentFolderIds.length);
            selectionArgs[selectionArgs.length - 2] = likeBegin;
            selectionArgs[selectionArgs.length - 1] = likeStart;
        }
        try (Cursor c = helper.getDatabase().query(
                "bookmark_folders",
                new String[]{"_id", "title", "parent_folder_id", "ordering", "last_updated_at", "created_at"},
                selectionString, selectionArgs,
                null,
                null,
                null,
                limit <= 0 ? null : String.valueOf(limit)
        );
        ) {
            while (c.moveToNext()) {
                BookmarkFolder e = new BookmarkFolder();
                e.setId(c.getString(0));
                e.setTitle(c.getString(1));
                e.setParentFolderId(StringUtils.nullToEmpty(c.getString(2)));
                e.setOrder(c.getInt(3));
                e.setUpdatedAt(c.getLong(4));
                e.setCreatedAt(c.getLong(5));
                folders.add(e);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return folders;
    }

}
