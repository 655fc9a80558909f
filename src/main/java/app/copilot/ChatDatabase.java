/*
 * Stores chat backends, threads, messages and suggestions in a local SQLite database through
 * Android's SQLiteOpenHelper, and serves the CopilotStore operations. Each store operation gets
 * the shared writable connection from openDatabase and then converts between model objects and
 * rows with a matching pair of helpers: a ToValues method builds ContentValues for insert or
 * update, and a read method rebuilds an object from the current cursor row. Inserts keep the
 * object's own id, while updates drop it and match the row by the id argument. The schema is
 * created or migrated to version 4 by onCreate and onUpgrade when the connection is first opened.
 */
package app.copilot;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;
import app.ui.util.StringUtils;

/**
 * Holds no fields of its own, so all state lives in the database and in the connection that
 * SQLiteOpenHelper caches.
 */
public class ChatDatabase extends SQLiteOpenHelper implements CopilotStore {

    /**
     * Opens the database file named "copilot" at schema version 4. A device holding an older
     * version runs onUpgrade on first open, so any schema change must raise this number and add a
     * matching onUpgrade step.
     */
    public ChatDatabase(Context context) {
        super(context, "copilot", null, 4);
    }

    @Override
    public boolean saveProvider(String id, ChatBackend backend) {
        // A missing id matches no row, so update returns 0 and this reports false rather than
        // inserting.
        SQLiteDatabase db = openDatabase();
        ContentValues values = backendToValues(backend);
        // Dropping id keeps the primary key unchanged, because the row is chosen by the id
        // argument, not by the backend's own name.
        values.remove("id");
        int affect = db.update("backends", values, "id=?", new String[]{id});
        return affect > 0;
    }

    @Override
    public List<CopilotThread> getAllThreads() {
        List<CopilotThread> threads = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        try {
            // Newest activity first. If the query or any row read throws, the error is printed and
            // the threads read so far are returned.
            Cursor cursor = db.query("threads", null, null, null, null, null, "updated_at DESC");
            while (cursor.moveToNext()) {
                threads.add(readThread(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return threads;
    }

    @SuppressLint("Range")
    public final ChatBackend readBackend(Cursor dr) {
        ChatBackend m = new ChatBackend();
        m.setName(dr.getString(dr.getColumnIndex("id")));
        m.setModel(dr.getString(dr.getColumnIndex("name")));
        m.setUrl(dr.getString(dr.getColumnIndex("url")));
        m.setApiKey(dr.getString(dr.getColumnIndex("token")));
        // The models column holds a comma-joined list and is split on the same comma that
        // backendToValues joins with.
        m.setTags(StringUtils.splitTrimmed(dr.getString(dr.getColumnIndex("models")), ','));
        m.setPriority(dr.getInt(dr.getColumnIndex("flags")));
        m.setLastUsed(dr.getLong(dr.getColumnIndex("updated_at")));
        m.setTimeoutSeconds(dr.getLong(dr.getColumnIndex("created_at")));
        return m;
    }

    @Override
    public boolean addThread(CopilotThread thread) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = threadToValues(thread);
        // insert returns the new rowid, or -1 when a constraint fails, such as a duplicate id or a
        // NOT NULL column left null. In that case the method returns false instead of throwing.
        long ret = db.insert("threads", null, values);
        return ret > 0;
    }

    @Override
    public CopilotMessage getMessageById(String id) {
        SQLiteDatabase db = openDatabase();
        CopilotMessage message = null;
        try {
            String sql = "id = ?";
            Cursor cursor = db.query("messages", null, sql, new String[]{id}, null, null, null);
            // id is the primary key, so at most one row matches. With no match, or on an error,
            // the result stays null.
            if (cursor.moveToNext()) {
                message = readMessage(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public boolean deleteNonSystemMessages(String threadId) {
        SQLiteDatabase db = openDatabase();
        // Removes every message in the thread except those whose role is exactly "system". It
        // returns false when nothing was deleted, which also covers a thread holding only system
        // messages.
        int ret = db.delete("messages", "thread_id = ? and role != ?"
                , new String[]{threadId, "system"});
        return ret > 0;
    }

    @Override
    public boolean addProvider(ChatBackend backend) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = backendToValues(backend);
        // Inserting a backend whose name is null fails, because backendToValues then leaves out id
        // and the backends table declares id NOT NULL.
        long ret = db.insert("backends", null, values);
        return ret > 0;
    }

    @Override
    public CopilotThread getThread(String threadId) {
        SQLiteDatabase db = openDatabase();
        CopilotThread thread = null;
        try {
            String sql = "id = ?";
            Cursor cursor = db.query("threads", null, sql, new String[]{threadId}, null, null, null);
            if (cursor.moveToNext()) {
                thread = readThread(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thread;
    }

    @Override
    public ChatBackend getProvider(String name) {
        SQLiteDatabase db = openDatabase();
        ChatBackend m = null;
        try {
            String sql = "id = ?";
            // The backend's name is stored in the id column, so this looks up by name.
            Cursor cursor = db.query("backends", null, sql, new String[]{name}, null, null, null);
            if (cursor.moveToNext()) {
                m = readBackend(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    @Override
    public boolean addMessage(CopilotMessage message) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = messageToValues(message);
        long ret = db.insert("messages", null, values);
        return ret > 0;
    }

    public final ContentValues backendToValues(ChatBackend backend) {
        ContentValues values = new ContentValues();
        // id is put only when known, so the update methods can remove it and a null never
        // overwrites the primary key.
        if (null != backend.getName()) {
            values.put("id", backend.getName());
        }
        values.put("name", backend.getModel());
        values.put("url", backend.getUrl());
        values.put("token", backend.getApiKey());
        // Tags are stored as one comma-separated string. For example, tags a and b are written
        // through joinChars and read back by readBackend's splitTrimmed on the same comma.
        values.put("models", StringUtils.joinChars(',', backend.getTags()));
        values.put("flags", backend.getPriority());
        values.put("updated_at", backend.getLastUsed());
        values.put("created_at", backend.getTimeoutSeconds());
        return values;
    }

    @Override
    public List<ChatBackend> getProviders() {
        List<ChatBackend> providers = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        try {
            // Sorted by the created_at column, which readBackend fills into timeoutSeconds.
            Cursor cursor = db.query("backends", null, null, null, null, null, "created_at ASC");
            while (cursor.moveToNext()) {
                ChatBackend m = readBackend(cursor);
                providers.add(m);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return providers;
    }

    public final ContentValues messageToValues(CopilotMessage message) {
        ContentValues values = new ContentValues();
        if (null != message.getId()) {
            values.put("id", message.getId());
        }
        values.put("thread_id", message.getThreadId());
        // The messages table declares content NOT NULL, and a null content is passed through
        // emptyIfNull before it is stored.
        values.put("content", StringUtils.emptyIfNull(message.getContent()));
        // reasoning may be null. The column was added by the version-2 migration and has no NOT
        // NULL constraint.
        values.put("reasoning", message.getReasoningContent());
        values.put("role", message.getRole());
        values.put("flags", message.getFlags());
        values.put("updated_at", message.getUpdatedAt());
        return values;
    }

    @Override
    public boolean saveSuggestion(String id, CopilotSuggestion suggestion) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = suggestionToValues(suggestion);
        values.remove("id");
        // Matches by the id argument only. A suggestion object carrying a different id cannot move
        // the row to another key, because id was removed above.
        int affect = db.update("suggestions", values, "id=?", new String[]{id});
        return affect > 0;
    }

    public final ContentValues suggestionToValues(CopilotSuggestion suggestion) {
        ContentValues values = new ContentValues();
        if (null != suggestion.getId()) {
            values.put("id", suggestion.getId());
        }
        values.put("name", suggestion.getName());
        values.put("content", suggestion.getContent());
        // Required tags use the same comma-joined form that readSuggestion splits.
        values.put("required", StringUtils.joinChars(',', suggestion.getRequiredTags()));
        values.put("type", suggestion.getType());
        values.put("flags", suggestion.getFlags());
        values.put("updated_at", suggestion.getUpdatedAt());
        values.put("created_at", suggestion.getCreatedAt());
        return values;
    }

    @Override
    public List<CopilotSuggestion> getSuggestions() {
        List<CopilotSuggestion> suggestions = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        try {
            Cursor cursor = db.query("suggestions", null, null, null, null, null, "created_at ASC");
            while (cursor.moveToNext()) {
                CopilotSuggestion m = readSuggestion(cursor);
                suggestions.add(m);
            }
            cursor.close();
        } catch (Exception e) {
            // On failure the error is logged through Timber and the partial list is returned, the
            // same as the other list queries.
            Timber.e(e);
        }
        return suggestions;
    }

    public final ContentValues threadToValues(CopilotThread thread) {
        ContentValues values = new ContentValues();
        if (null != thread.getId()) {
            values.put("id", thread.getId());
        }
        values.put("name", thread.getName());
        values.put("preview", thread.getPreview());
        values.put("flags", thread.getFlags());
        values.put("updated_at", thread.getUpdatedAt());
        values.put("created_at", thread.getCreatedAt());
        return values;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run safely on a file where some tables already
        // exist. The four tables share the id TEXT primary key pattern, and messages refer to
        // their thread by thread_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS backends (" +
                "id TEXT PRIMARY KEY NOT NULL, " +
                "name TEXT NOT NULL, " +
                "url TEXT NOT NULL, " +
                "token TEXT NOT NULL, " +
                "models TEXT, " +
                "flags INTEGER DEFAULT 0, " +
                "updated_at INTEGER DEFAULT 0, " +
                "created_at INTEGER DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS threads (" +
                "id TEXT PRIMARY KEY NOT NULL, " +
                "name TEXT, " +
                "preview TEXT, " +
                "flags INTEGER DEFAULT 0, " +
                "updated_at INTEGER DEFAULT 0, " +
                "created_at INTEGER DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (" +
                "id TEXT PRIMARY KEY NOT NULL, " +
                "thread_id TEXT NOT NULL, " +
                "content TEXT NOT NULL, " +
                "reasoning TEXT, " +
                "role TEXT NOT NULL, " +
                "flags INTEGER DEFAULT 0, " +
                "updated_at INTEGER DEFAULT 0" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS suggestions (" +
                "id TEXT PRIMARY KEY NOT NULL, " +
                "name TEXT, " +
                "content TEXT, " +
                "vendors TEXT, " +
                "required TEXT, " +
                "type INTEGER DEFAULT 0, " +
                "flags INTEGER DEFAULT 0, " +
                "updated_at INTEGER DEFAULT 0, " +
                "created_at INTEGER DEFAULT 0" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and run in order. For example, a version-1 database gets
        // reasoning, then the models rename, then the suggestions table. A version-3 database gets
        // only the last step.
        if (oldVersion <= 1) {
            db.execSQL("ALTER TABLE messages ADD COLUMN reasoning TEXT;");
        }
        if (oldVersion <= 2) {
            // Renames the backends column model1 to models, the name that backendToValues and
            // readBackend use.
            db.execSQL("ALTER TABLE backends RENAME model1 TO models;");
        }
        if (oldVersion <= 3) {
            // This must stay identical to the suggestions schema in onCreate, so that upgraded and
            // fresh installs end up with the same table.
            db.execSQL("CREATE TABLE IF NOT EXISTS suggestions (" +
                "id TEXT PRIMARY KEY NOT NULL, " +
                "name TEXT, " +
                "content TEXT, " +
                "vendors TEXT, " +
                "required TEXT, " +
                "type INTEGER DEFAULT 0, " +
                "flags INTEGER DEFAULT 0, " +
                "updated_at INTEGER DEFAULT 0, " +
                "created_at INTEGER DEFAULT 0" +
                ");");
        }
    }

    @Override
    public List<CopilotSuggestion> getSuggestionsByType(int type) {
        List<CopilotSuggestion> suggestions = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        try {
            String sql = "type = ?";
            // The int type is bound as its string form. For example, type 2 becomes "2" and
            // matches the INTEGER column through SQLite's type affinity.
            String[] args = new String[] {String.valueOf(type)};
            Cursor cursor = db.query("suggestions", null, sql, args, null, null, "created_at ASC");
            while (cursor.moveToNext()) {
                CopilotSuggestion m = readSuggestion(cursor);
                suggestions.add(m);
            }
            cursor.close();
        } catch (Exception e) {
            Timber.e(e);
        }
        return suggestions;
    }

    public final SQLiteDatabase openDatabase() {
        // SQLiteOpenHelper opens and caches one connection, running onCreate or onUpgrade on the
        // first call, so every method shares it.
        return getWritableDatabase();
    }

    @Override
    public boolean updateThread(String threadId, CopilotThread thread) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = threadToValues(thread);
        values.remove("id");
        // Only the row whose id equals threadId is changed. The values come from threadToValues
        // with id stripped.
        int affect = db.update("threads", values, "id=?", new String[]{threadId});
        return affect > 0;
    }

    @SuppressLint("Range")
    public final CopilotMessage readMessage(Cursor dr) {
        CopilotMessage m = new CopilotMessage();
        m.setId(dr.getString(dr.getColumnIndex("id")));
        m.setThreadId(dr.getString(dr.getColumnIndex("thread_id")));
        m.setContent(dr.getString(dr.getColumnIndex("content")));
        m.setReasoningContent(dr.getString(dr.getColumnIndex("reasoning")));
        m.setRole(dr.getString(dr.getColumnIndex("role")));
        m.setFlags(dr.getInt(dr.getColumnIndex("flags")));
        m.setUpdatedAt(dr.getLong(dr.getColumnIndex("updated_at")));
        return m;
    }

    @Override
    public boolean deleteThreads(String[] ids) {
        SQLiteDatabase db = openDatabase();
        int affect = 0;
        try {
            // Every thread row and its messages are deleted together in one transaction.
            db.beginTransaction();
            for (String id : ids) {
                affect += db.delete("threads", "id=?", new String[]{id});
                // A thread's messages are removed along with it. Each delete adds its row count to
                // affect, so deleting only orphan messages still counts as success.
                affect += db.delete("messages", "thread_id=?", new String[]{id});
            }
            // When no rows at all were deleted, the transaction is not marked successful and the
            // method returns false.
            if (affect > 0) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. Otherwise, for example
            // after an exception partway through, every delete in the loop is rolled back.
            db.endTransaction();
        }
        return false;
    }

    @SuppressLint("Range")
    public final CopilotSuggestion readSuggestion(Cursor dr) {
        CopilotSuggestion m = new CopilotSuggestion();
        m.setId(dr.getString(dr.getColumnIndex("id")));
        m.setName(dr.getString(dr.getColumnIndex("name")));
        m.setContent(dr.getString(dr.getColumnIndex("content")));
        // The required column is split on commas into the suggestion's required tags, matching
        // suggestionToValues.
        m.setRequiredTags(StringUtils.splitTrimmed(dr.getString(dr.getColumnIndex("required")), ','));
        m.setType(dr.getInt(dr.getColumnIndex("type")));
        m.setFlags(dr.getInt(dr.getColumnIndex("flags")));
        m.setUpdatedAt(dr.getLong(dr.getColumnIndex("updated_at")));
        m.setCreatedAt(dr.getLong(dr.getColumnIndex("created_at")));
        return m;
    }

    @Override
    public boolean updateMessage(String messageId, CopilotMessage message) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = messageToValues(message);
        values.remove("id");
        // Keyed by messageId. Thread_id, content, role and the other columns are all rewritten
        // from the message object.
        int affect = db.update("messages", values, "id=?", new String[]{messageId});
        return affect > 0;
    }

    @SuppressLint("Range")
    public final CopilotThread readThread(Cursor dr) {
        CopilotThread t = new CopilotThread();
        t.setId(dr.getString(dr.getColumnIndex("id")));
        t.setName(dr.getString(dr.getColumnIndex("name")));
        t.setPreview(dr.getString(dr.getColumnIndex("preview")));
        t.setFlags(dr.getInt(dr.getColumnIndex("flags")));
        t.setUpdatedAt(dr.getLong(dr.getColumnIndex("updated_at")));
        t.setCreatedAt(dr.getLong(dr.getColumnIndex("created_at")));
        return t;
    }

    @Override
    public boolean deleteSuggestionById(String id) {
        SQLiteDatabase db = openDatabase();
        int ret = db.delete("suggestions", "id= ?", new String[]{id});
        return ret > 0;
    }

    @Override
    public CopilotSuggestion getSuggestion(String id) {
        SQLiteDatabase db = openDatabase();
        CopilotSuggestion suggestion = null;
        try {
            String sql = "id = ?";
            Cursor cursor = db.query("suggestions", null, sql, new String[]{id}, null, null, null);
            if (cursor.moveToNext()) {
                suggestion = readSuggestion(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return suggestion;
    }

    @Override
    public boolean addSuggestion(CopilotSuggestion suggestion) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = suggestionToValues(suggestion);
        // Returns false when the insert gives -1, for example on a duplicate id, or on a null id
        // because the suggestions table declares id NOT NULL.
        long ret = db.insert("suggestions", null, values);
        return ret > 0;
    }

    @Override
    public boolean deleteMessageById(String id) {
        SQLiteDatabase db = openDatabase();
        int ret = db.delete("messages", "id=?", new String[]{id});
        return ret > 0;
    }

    @Override
    public List<CopilotMessage> getMessagesByThread(String threadId) {
        List<CopilotMessage> messages = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        try {
            String sql = "thread_id = ?";
            // Oldest first, so a conversation reads in order. The order depends on updated_at, and
            // messages with equal timestamps come back in no guaranteed order.
            Cursor cursor = db.query("messages", null, sql, new String[]{threadId}, null, null, "updated_at ASC");
            while (cursor.moveToNext()) {
                CopilotMessage m = readMessage(cursor);
                messages.add(m);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    @Override
    public boolean deleteProviderById(String id) {
        SQLiteDatabase db = openDatabase();
        // Removes only the backend row. The result is true when a row with that id existed.
        int ret = db.delete("backends", "id=?", new String[]{id});
        return ret > 0;
    }

}
