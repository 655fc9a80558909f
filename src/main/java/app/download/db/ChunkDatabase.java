package app.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.net.util.JsonUtils;
import download.task.Chunk;
import download.task.DownloadTask;
import timber.log.Timber;

/**
 * SQLite store of download tasks and of the byte-range chunks each task is split into.
 */
public class ChunkDatabase extends SQLiteOpenHelper {

    public static final String DB_NAME = "downloads.db";
    public static final int VERSION = 1;
    public static final String TABLE_TASKS = "tasks";
    public static final String TABLE_CHUNKS = "chunks";

    public ChunkDatabase(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
                + " path TEXT, mime_type TEXT, file_uri TEXT, headers TEXT, message TEXT,"
                + " downloaded_size INTEGER, total_size INTEGER, status INTEGER, chunks INTEGER,"
                + " priority INTEGER, flags INTEGER, created_at INTEGER, updated_at INTEGER)");
        db.execSQL("CREATE TABLE chunks (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER,"
                + " start_offset INTEGER, length INTEGER, downloaded INTEGER, idx INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Chunk> getChunks(long taskId) {
        List<Chunk> chunks = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_CHUNKS, null, "task_id=?",
                new String[]{String.valueOf(taskId)}, null, null, "start_offset ASC")) {
            while (c.moveToNext()) {
                Chunk chunk = new Chunk();
                chunk.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                chunk.setTaskId(c.getLong(c.getColumnIndexOrThrow("task_id")));
                chunk.setOffset(c.getLong(c.getColumnIndexOrThrow("start_offset")));
                chunk.setLength(c.getLong(c.getColumnIndexOrThrow("length")));
                chunk.setDownloaded(c.getLong(c.getColumnIndexOrThrow("downloaded")));
                chunk.setIndex(c.getLong(c.getColumnIndexOrThrow("idx")));
                chunks.add(chunk);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        return chunks;
    }

    /**
     * All or nothing: on any failure no chunk is saved.
     */
    public boolean insertChunks(List<Chunk> chunks) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Chunk chunk : chunks) {
                long id = db.insert(TABLE_CHUNKS, null, toValues(chunk));
                if (id <= 0) {
                    return false;
                }
                chunk.setId(id);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Timber.w(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public boolean updateChunk(Chunk chunk) {
        try {
            return getWritableDatabase().update(TABLE_CHUNKS, toValues(chunk), "id=?",
                    new String[]{String.valueOf(chunk.getId())}) > 0;
        } catch (Exception e) {
            Timber.w(e);
            return false;
        }
    }

    /**
     * Marks every chunk of the task as not downloaded yet.
     */
    public boolean resetChunks(long taskId) {
        ContentValues values = new ContentValues();
        values.put("downloaded", 0L);
        try {
            getWritableDatabase().update(TABLE_CHUNKS, values, "task_id=?", new String[]{String.valueOf(taskId)});
            return true;
        } catch (Exception e) {
            Timber.w(e);
            return false;
        }
    }

    /**
     * True also when the task had no chunks.
     */
    public boolean deleteChunks(long taskId) {
        try {
            getWritableDatabase().delete(TABLE_CHUNKS, "task_id=?", new String[]{String.valueOf(taskId)});
            return true;
        } catch (Exception e) {
            Timber.w(e);
            return false;
        }
    }

    public DownloadTask getTask(long taskId) {
        List<DownloadTask> tasks = queryTasks("id=?", new String[]{String.valueOf(taskId)});
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public List<DownloadTask> getAllTasks() {
        return queryTasks(null, null);
    }

    public List<DownloadTask> getTasksByStatus(int[] statuses) {
        StringBuilder where = new StringBuilder("status IN (");
        String[] args = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(statuses[i]);
        }
        where.append(')');
        return queryTasks(where.toString(), args);
    }

    public boolean hasTasksWithStatus(int[] statuses) {
        return !getTasksByStatus(statuses).isEmpty();
    }

    /**
     * Stamps the creation and update times (in seconds, as every download entry keeps them) when
     * unset; returns the new row id, or -1.
     */
    public long insertTask(DownloadTask task) {
        long now = System.currentTimeMillis() / 1000L;
        if (task.getCreatedAt() <= 0) {
            task.setCreatedAt(now);
        }
        task.setUpdatedAt(now);
        ContentValues values = toValues(task);
        values.remove("id");
        try {
            return getWritableDatabase().insert(TABLE_TASKS, null, values);
        } catch (Exception e) {
            Timber.w(e);
            return -1;
        }
    }

    public boolean updateTask(DownloadTask task) {
        task.setUpdatedAt(System.currentTimeMillis() / 1000L);
        try {
            return getWritableDatabase().update(TABLE_TASKS, toValues(task), "id=?",
                    new String[]{String.valueOf(task.getId())}) > 0;
        } catch (Exception e) {
            Timber.w(e);
            return false;
        }
    }

    public void updateTasks(List<DownloadTask> tasks) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (DownloadTask task : tasks) {
                updateTask(task);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean deleteTask(long taskId) {
        try {
            return getWritableDatabase().delete(TABLE_TASKS, "id=?", new String[]{String.valueOf(taskId)}) > 0;
        } catch (Exception e) {
            Timber.w(e);
            return false;
        }
    }

    public final List<DownloadTask> queryTasks(String selection, String[] args) {
        List<DownloadTask> tasks = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_TASKS, null, selection, args, null, null, "created_at DESC")) {
            while (c.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                task.setName(c.getString(c.getColumnIndexOrThrow("name")));
                task.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                task.setPath(c.getString(c.getColumnIndexOrThrow("path")));
                task.setMimeType(c.getString(c.getColumnIndexOrThrow("mime_type")));
                String fileUri = c.getString(c.getColumnIndexOrThrow("file_uri"));
                if (fileUri != null) {
                    task.setFileUriText(fileUri);
                }
                task.setHeaders(JsonUtils.parseJsonMap(c.getString(c.getColumnIndexOrThrow("headers"))));
                task.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
                task.setDownloadedSize(c.getLong(c.getColumnIndexOrThrow("downloaded_size")));
                task.setTotalSize(c.getLong(c.getColumnIndexOrThrow("total_size")));
                // setTotalSize may clear the resumable bit, so the stored flags are set after it.
                task.setFlags(c.getInt(c.getColumnIndexOrThrow("flags")));
                task.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                task.setChunks(c.getInt(c.getColumnIndexOrThrow("chunks")));
                task.setPriority(c.getInt(c.getColumnIndexOrThrow("priority")));
                task.setCreatedAt(c.getLong(c.getColumnIndexOrThrow("created_at")));
                task.setUpdatedAt(c.getLong(c.getColumnIndexOrThrow("updated_at")));
                tasks.add(task);
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        return tasks;
    }

    public static ContentValues toValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("id", task.getId());
        values.put("name", task.getName());
        values.put("url", task.getUrl());
        values.put("path", task.getPath());
        values.put("mime_type", task.getMimeType());
        values.put("file_uri", task.getFileUriText());
        values.put("headers", JsonUtils.mapToJsonObject(task.getHeaders()));
        values.put("message", task.getMessage());
        values.put("downloaded_size", task.getDownloadedSize());
        values.put("total_size", task.getTotalSize());
        values.put("status", task.getStatus());
        values.put("chunks", task.getChunks());
        values.put("priority", task.getPriority());
        values.put("flags", task.getFlags());
        values.put("created_at", task.getCreatedAt());
        values.put("updated_at", task.getUpdatedAt());
        return values;
    }

    public static ContentValues toValues(Chunk chunk) {
        ContentValues values = new ContentValues();
        values.put("task_id", chunk.getTaskId());
        values.put("start_offset", chunk.getOffset());
        values.put("length", chunk.getLength());
        values.put("downloaded", chunk.getDownloaded());
        values.put("idx", chunk.getIndex());
        return values;
    }
}
