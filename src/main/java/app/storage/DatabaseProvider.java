/*
 * Source of an open SQLiteDatabase, implemented by DatabaseHelper with a shared connection.
 */
package app.storage;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider
{
    SQLiteDatabase getDatabase();
}
