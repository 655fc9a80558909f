/*
 * Keeps password entries in one SQLite table named "pass", a name also used as the database file
 * name. Rows map to PasswordEntry objects through toEntry and back through toContentValues. Rows
 * are found by id, by exact or dotted-suffix name, by name and username, or by a LIKE search on
 * name and username; list queries return the oldest createdAt first. saveAll and upsertEntry treat
 * the pair of name and username as an entry's identity: inside a transaction, each deletes any
 * matching row and inserts the new one. Read methods catch exceptions, print or log them, and
 * return what was gathered so far, empty or null.
 */
package app.password;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PasswordDatabase extends SQLiteOpenHelper implements PasswordDao {

    public PasswordDatabase(Context context) {
        // TABLE_PASS serves as the database file name and VERSION as the schema version; onCreate
        // runs on the first open.
        super(context, TABLE_PASS, null, VERSION);
    }


    @Override
    public boolean deleteById(String id) {
        if (id == null || id.isEmpty()) return false;

        final SQLiteDatabase db = getWritableDb();
        // db.delete returns the number of rows removed, so false means no row had this id.
        final int code = db.delete(TABLE_PASS, COLUMN_ID + "=?", new String[]{id});
        return code > 0;
    }


    @Override
    public List<PasswordEntry> queryByNames(String[] hostNames) {
        List<PasswordEntry> entries = new ArrayList<>();

        if (hostNames == null || hostNames.length == 0) {
            return entries;
        }

        SQLiteDatabase sqLiteDatabase = getWritableDb();
        String name, selection, dotName;

        Cursor cursor = null;
        StringBuilder builder = new StringBuilder();
        final List<String> args = new ArrayList<>();

        try {
            for (String origin : hostNames) {
                dotName = origin;

                if (dotName == null || dotName.isEmpty()) continue;
                // Each non-empty name adds one OR term and one argument in the same order, keeping
                // placeholders and arguments aligned; null or empty names add nothing.
                if (builder.length() > 0) builder.append(" or ");

                // Example: ".b.com" has length 6 and becomes "substr(name, -6) = ?" with ".b.com"
                // as its argument, which matches names ending in ".b.com" such as "a.b.com"; other
                // names need an exact match.
                if (dotName.charAt(0) == '.') {
                    name = COLUMN_NAME;
                    int dotLen = dotName.length();
                    builder.append("substr(")
                            .append(name) //column name
                            .append(", -").append(dotLen).append(")")
                            .append(" = ?");
                } else {
                    name = COLUMN_NAME;
                    builder.append(name)
                            .append(" = ?");
                }
                args.add(dotName);
            }

            selection = builder.toString();

            // A null projection returns every column, which toEntry relies on.
            cursor = sqLiteDatabase.query(TABLE_PASS, null,
                    selection, //selection
                    args.toArray(new String[0]),  //selection args
                    null,
                    null,
                    COLUMN_CREATED_AT + " ASC");

            while (cursor.moveToNext()) {
                entries.add(toEntry(cursor));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entries;
    }

    @Override
    public PasswordEntry getEntryById(String id) {
        if (id == null || id.isEmpty()) return null;

        final SQLiteDatabase sqLiteDatabase = getWritableDb();
        PasswordEntry entry = null;

        try {
            Cursor cursor = sqLiteDatabase.query(TABLE_PASS, null,
                    COLUMN_ID + " = ?",
                    new String[]{id}, null, null, null);

            // Only the first row is read; id is the primary key, so at most one row matches.
            while (cursor.moveToNext()) {
                entry = toEntry(cursor);
                break;
            }

            //free resources
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    @Override
    public String findIdByNameAndUsername(String name, String username) {
        // A null or empty name or username returns null without querying.
        if (name == null || name.isEmpty() || username == null || username.isEmpty())
            return null;
        String id = null;
        final SQLiteDatabase sqLiteDatabase = getWritableDb();

        try {
            Cursor cursor = sqLiteDatabase.query(
                    TABLE_PASS,
                    new String[]{COLUMN_ID},
                    COLUMN_NAME + " = ? and " + COLUMN_USERNAME + " = ?",
                    new String[]{name, username},
                    null, //group by
                    null, //having
                    null, //order by
                    "1"); //limit

            // With limit "1", the id of one matching row is returned, or null if none matches.
            if (cursor.moveToNext()) {
                id = cursor.getString(0);
            }
            //free resources
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }


    @Override
    public List<PasswordEntry> getAllEntries() {
        List<PasswordEntry> entries = new ArrayList<>();
        final SQLiteDatabase sqLiteDatabase = getWritableDb();

        try {
            Cursor cursor = sqLiteDatabase.query(TABLE_PASS, null,
                    null, //selection
                    null, //selection args
                    null, //group by
                    null, //having
                    COLUMN_CREATED_AT + " ASC" //order by
            );

            while (cursor.moveToNext()) {
                entries.add(toEntry(cursor));
            }

            //free cursor resources
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entries;
    }

    @Override
    public int count() {
        final SQLiteDatabase db = getWritableDb();
        int countVal = 0;

        try {
            String selectCount = "SELECT COUNT(*) FROM " + TABLE_PASS;
            final Cursor cursorCount = db.rawQuery(selectCount, null);

            if (cursorCount.moveToFirst()) {
                // COUNT(*) yields one row; on any exception the method returns 0.
                countVal = cursorCount.getInt(0);
            }
            cursorCount.close();
        } catch (Exception e) {
            Timber.e(e);
        }

        return countVal;
    }

    @Override
    public boolean saveAll(List<PasswordEntry> entries) {
        if (entries == null || entries.isEmpty()) return false;

        final SQLiteDatabase db = getWritableDb();
        boolean isSuccess = true;

        try {
            //start a transaction
            db.beginTransaction();

            // Each entry first removes any row with the same name and username, so a batch
            // replaces entries rather than duplicating them.
            for (PasswordEntry e : entries) {
                db.delete(TABLE_PASS, //table
                        COLUMN_NAME + "= ? and " + COLUMN_USERNAME + " = ?",  //selections
                        new String[]{e.getName(), e.getUsername()}); //selection args

                // insert returns -1 on error; the first failure stops the loop and leaves the
                // transaction unmarked.
                if (db.insert(TABLE_PASS, null, toContentValues(e)) <= 0) {
                    //error
                    isSuccess = false;
                    break;
                }
            }

            // Without setTransactionSuccessful, endTransaction rolls back every delete and insert
            // in the batch.
            if (isSuccess) db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e);
            isSuccess = false;
        } finally {
            //should commit if success
            db.endTransaction();
        }
        // True only when the transaction committed.
        return isSuccess;
    }

    @Override
    public List<PasswordEntry> searchEntries(String keyWord) {
        List<PasswordEntry> entries = new ArrayList<>();
        if (keyWord == null || keyWord.isEmpty()) return entries;

        final SQLiteDatabase sqLiteDatabase = getWritableDb();

        // Wrapping the keyword in % matches it anywhere in name or username; SQLite LIKE ignores
        // case for ASCII letters.
        keyWord = "%" + keyWord + "%";
        final String whereClause = COLUMN_NAME + " like ? or " + COLUMN_USERNAME + " like ?";

        final String[] whereArgs = new String[]{
                keyWord, keyWord
        };

        try {
            Cursor cursor = sqLiteDatabase.query(TABLE_PASS, null,
                    whereClause, //selection
                    whereArgs, //selection args
                    null, //group by
                    null, //having
                    COLUMN_CREATED_AT + " ASC" //order by
            );

            while (cursor.moveToNext()) {
                entries.add(toEntry(cursor));
            }

            //free cursor resources
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entries;
    }


    @Override
    public boolean updateEntry(final String id, final PasswordEntry entry) {
        if (id == null || id.isEmpty()) {
            return false;
        }

        if (entry == null) {
            return false;
        }

        final SQLiteDatabase db = getWritableDb();
        final ContentValues values = toContentValues(entry);
        // Removing id keeps the row's primary key, so only the id argument picks the row; a null
        // password is also absent from values, so the stored password is kept.
        values.remove(COLUMN_ID);

        int code = db.update(TABLE_PASS, values,
                COLUMN_ID + "=?",
                new String[]{id});

        return code > 0;
    }

    @Override
    public boolean upsertEntry(PasswordEntry entry) {
        if (entry == null) return false;

        final SQLiteDatabase db = getWritableDb();
        boolean isSuccess = false;

        try {
            //start a transaction
            db.beginTransaction();

            // Deleting by name and username first makes this a replace of that pair; the insert
            // still fails if another row already holds the same id, since id is the primary key.
            db.delete(TABLE_PASS, //table
                    COLUMN_NAME + "= ? and " + COLUMN_USERNAME + " = ?",  //selections
                    new String[]{entry.getName(), entry.getUsername()}); //selection args

            // An entry without an id leaves out the id column, and the NOT NULL primary key then
            // makes the insert return -1.
            long id = db.insert(TABLE_PASS, null, toContentValues(entry));
            if (id > 0) {
                isSuccess = true;
            }

            // Only a positive row id commits; otherwise the delete is rolled back as well.
            if (isSuccess) db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            //should commit if success
            db.endTransaction();
        }
        return isSuccess;
    }

    /**
     * A null id or password is left out of the values rather than written as NULL, which is what
     * lets updateEntry keep those columns.
     */
    public final ContentValues toContentValues(PasswordEntry entry) {
        final ContentValues values = new ContentValues();

        if (entry.getId() != null) {
            values.put(COLUMN_ID, entry.getId());
        }

        values.put(COLUMN_NAME, entry.getName());
        values.put(COLUMN_URL, entry.getUrl());
        values.put(COLUMN_USERNAME, entry.getUsername());

        //an encoded base64 value
        if (entry.getPassword() != null) {
            values.put(COLUMN_PASSWORD, entry.getPassword());
        }

        values.put(COLUMN_NOTE, entry.getNote());
        values.put(COLUMN_UPDATED_AT, entry.getUpdatedAt());
        values.put(COLUMN_CREATED_AT, entry.getCreatedAt());
        return values;
    }

    private static final String
            TABLE_PASS = "pass",
            COLUMN_ID = "id",
            COLUMN_NAME = "name",
            COLUMN_URL = "url",
            COLUMN_USERNAME = "username",
            COLUMN_PASSWORD = "password",
            COLUMN_NOTE = "note",
            COLUMN_UPDATED_AT = "updated_at",
            COLUMN_CREATED_AT = "created_at";

    private final static int VERSION = 1;

    /**
     * 强制获取可写数据库
     */
    public final SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // id is a TEXT primary key with no generated value, so every inserted row must carry one;
        // the timestamps are INTEGER columns defaulting to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PASS + " ("
                + COLUMN_ID + " TEXT PRIMARY KEY NOT NULL, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_USERNAME + " TEXT, "
                + COLUMN_PASSWORD + " TEXT, "
                + COLUMN_NOTE + " TEXT, "
                + COLUMN_UPDATED_AT + " INTEGER DEFAULT 0, "
                + COLUMN_CREATED_AT + " INTEGER DEFAULT 0"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * getColumnIndex gives -1 for an absent column; every cursor passed here comes from a query
     * with a null projection, so all columns are present.
     */
    @SuppressLint("Range")
    public final PasswordEntry toEntry(Cursor cursor) {
        final PasswordEntry p = new PasswordEntry();
        p.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        p.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        p.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
        p.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME)));
        p.setPassword(cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD)));
        p.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));

        final long updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        final long createTime = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT));

        p.setUpdatedAt(updateTime);
        p.setCreatedAt(createTime);

        return p;
    }

}
