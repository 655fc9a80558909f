/*
 * Stores user scripts and their per-script variables in a local SQLite database, and keeps
 * downloaded resources as files whose names are the MD5 of their URL. The table named scripts
 * holds both the list fields read through SCRIPT_COLUMNS and the full detail read through
 * DETAIL_COLUMNS. Rows become model objects through cursorToScriptMeta and cursorToDetail, and
 * bundles become rows through scriptBundleToValues. Read methods catch exceptions and return null
 * or an empty result, while most write methods let database errors propagate. cacheResource fills
 * the resource directory, the getResource methods read from it, and cleanResources removes files
 * that no live URL hashes to.
 */
package app.script.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.net.util.AppLog;
import app.net.util.Md5;
import app.net.util.UrlResourceLoader;
import app.script.model.ScriptBundle;
import app.script.model.ScriptContent;
import app.script.model.ScriptMatchConfig;
import app.script.model.ScriptMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ScriptDatabase extends SQLiteOpenHelper implements ScriptStore {
    public static final String TAG = ScriptDatabase.class.getSimpleName();
    /**
     * Columns for list and metadata queries; every name that cursorToScriptMeta looks up must
     * appear here, or getColumnIndexOrThrow fails and the row is dropped.
     */
    public static final String[] SCRIPT_COLUMNS = new String[]{
            "_id",
            "name",
            "version",
            "enabled",
            "icon_url",
            "homepage_url",
            "support_url",
            "download_url",
            "last_updated_at",
            "created_at",
    };
    /**
     * Columns for full-detail queries; each one is read by cursorToDetail, so removing a name
     * makes every detail row convert to null.
     */
    public static final String[] DETAIL_COLUMNS = new String[]{
            "_id",
            "script_id",
            "content",
            "matches",
            "exclude_matches",
            "includes",
            "excludes",
            "run_at",
            "requires",
            "resources",
            "grant",
            "flags",
            "enabled",
            "user_overrides",
    };

    /**
     * Absolute path of the resources directory; stays null when the directory cannot be created,
     * which makes getResourceFile return null and cleanResources return false.
     */
    public String resourceDir = null;

    public ScriptDatabase(Context context) {
        // Database file name and schema version 3; raising the version makes SQLiteOpenHelper call
        // onUpgrade on existing files.
        super(context, "monkey", null, 3);
        File root = context.getExternalFilesDir("gm");
        // getExternalFilesDir returns null when shared storage is unavailable, so the app-private
        // files directory is used instead.
        if (root == null) {
            root = new File(context.getFilesDir(), "gm");
        }
        File resourcePath = new File(root, "resources");
        // exists() is checked first because mkdirs() returns false for a directory that is already
        // there.
        if (resourcePath.exists() || resourcePath.mkdirs()) {
            this.resourceDir = resourcePath.getAbsolutePath();
            AppLog.logTrace(TAG, "resource directory: " + resourceDir);
        }
        AppLog.logTrace(TAG, "local script data source construct");
    }

    /**
     * Deletes depth-first and returns true for a null or absent path. It stops at the first child
     * that fails, so for a directory with children a, b, c where b fails, c and the directory
     * itself remain.
     */
    public static boolean deleteRecursively(File path) {
        if (path == null || !path.exists()) {
            return true;
        }
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            // listFiles can return null on an I/O error; the directory delete below then fails if
            // it still has entries.
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return path.delete();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.logTrace(TAG, "local script data source on create");
        String scriptTable = "CREATE TABLE scripts (" +
                "_id INTEGER PRIMARY KEY, " +
                "script_id TEXT NOT NULL, " +
                "name TEXT, " +
                "version TEXT, " +
                "content TEXT NOT NULL, " +
                "matches TEXT, " +
                "exclude_matches TEXT, " +
                "includes TEXT, " +
                "excludes TEXT, " +
                "run_at INTEGER DEFAULT 0, " +
                "requires TEXT, " +
                "resources TEXT, " +
                "enabled INTEGER DEFAULT 0, " +
                "flags INTEGER DEFAULT 0, " +
                "grant INTEGER DEFAULT 0, " +
                "icon_url TEXT, " +
                "homepage_url TEXT, " +
                "support_url TEXT, " +
                "download_url TEXT, " +
                "user_overrides TEXT, " +
                "last_updated_at INTEGER DEFAULT 0, " +
                "created_at INTEGER DEFAULT 0" +
                ");";
        // No unique constraint on (script_id, name); saveVariable deletes before inserting to keep
        // one row per pair.
        String variableTable = "CREATE TABLE variables (" +
                "_id INTEGER PRIMARY KEY, " +
                "script_id TEXT NOT NULL, " +
                "name TEXT NOT NULL, " +
                "value TEXT" +
                ");";
        db.execSQL(scriptTable);
        db.execSQL(variableTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.logTrace(TAG, "local script data source on upgrade");
        if (oldVersion <= 1) {
            db.execSQL("ALTER TABLE scripts" +
                    " ADD COLUMN grant INTEGER;");
            // Existing rows get a fixed grant value, because a column added by ALTER is null in
            // old rows.
            db.execSQL("UPDATE scripts" +
                    " SET grant = " +
                    String.valueOf(268435455));
        }
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE scripts" +
                    " ADD COLUMN user_overrides TEXT;");
        }
    }

    @Override
    public List<ScriptMeta> getAllScriptMetas() {
        List<ScriptMeta> items = new ArrayList<>();
        SQLiteDatabase rdb = this.getReadableDatabase();
        try {
            String orderBy = "created_at DESC";
            Cursor cursor = rdb.query("scripts", SCRIPT_COLUMNS, null,
                    null, null, null, orderBy);
            while (cursor.moveToNext()) {
                ScriptMeta scriptMeta = this.cursorToScriptMeta(cursor);
                if (scriptMeta == null) {
                    continue;
                }
                items.add(scriptMeta);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }


    @Override
    public ScriptMeta getScriptByScriptId(String scriptId) {
        ScriptMeta meta = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("scripts", SCRIPT_COLUMNS,
                    "script_id = ?", new String[]{scriptId}, null, null, null);
            if (cursor.moveToNext()) {
                meta = this.cursorToScriptMeta(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return meta;
    }

    @Override
    public ScriptContent getScriptDetail(int id) {
        ScriptContent item = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("scripts", DETAIL_COLUMNS,
                    "_id = " + id, null, null, null, "LENGTH(content) ASC");
            // Enlarges the cursor window before the first move, so a row with large content can
            // still be loaded.
            this.setCursorWindow(cursor);
            if (cursor.moveToNext()) {
                item = this.cursorToDetail(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public List<ScriptContent> getAllScriptDetails() {
        List<ScriptContent> items = new ArrayList<>();
        SQLiteDatabase rdb = this.getReadableDatabase();

        try {
            String orderBy = "LENGTH(content) ASC";
            Cursor cursor = rdb.query("scripts", DETAIL_COLUMNS, null,
                    null, null, null, orderBy);
            this.setCursorWindow(cursor);
            while (cursor.moveToNext()) {
                ScriptContent content = this.cursorToDetail(cursor);
                if (content == null) {
                    continue;
                }
                AppLog.logTrace(TAG, "query db for: " + content.getScriptId());
                items.add(content);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public String getScriptContent(int id) {
        String content = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("scripts", new String[]{"content"},
                    "_id = " + id, null, null, null, null);
            this.setCursorWindow(cursor);
            if (cursor.moveToNext()) {
                content = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    public byte[] getResourceBytes(String url) {
        byte[] data = UrlResourceLoader.decodeDataUriBytes(url);
        if (data.length > 0) {
            return data;
        }
        return UrlResourceLoader.readFileBytes(this.getResourceFile(url));
    }

    @Override
    public String getResourceText(String url) {
        String encoded = UrlResourceLoader.decodeDataUriString(url);
        if (encoded != null) {
            return encoded;
        }
        return UrlResourceLoader.readFileText(this.getResourceFile(url));
    }

    @Override
    public String getResourcePath(String url) {
        if (url != null && url.length() >= 4) {
            String head = url.substring(0, 4).toLowerCase(Locale.ROOT);
            if ("http".equals(head)) {
                File local = this.getResourceFile(url);
                return local.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public boolean cacheResource(String url) {
        File targetFile = this.getResourceFile(url);
        if (targetFile == null) {
            return false;
        }
        if (targetFile.exists() && targetFile.length() > 0L
                && targetFile.lastModified() > System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 15) {
            // cache file exist and recently updated, no need to update
            AppLog.logTrace(TAG, "resource exists and valid for: " + url);
            return true;
        }
        AppLog.logTrace(TAG, "download resource: " + url);
        String parentPath = targetFile.getParent();
        String targetFileName = targetFile.getName() + ".tmp";
        // The download goes to a sibling ".tmp" file, so a failed download never destroys the
        // previous cached copy.
        File tempFile = new File(parentPath, targetFileName);
        boolean result = UrlResourceLoader.downloadWithFallback(
                url, tempFile);
        // The old file is deleted before the rename, and a failed rename reports false. On a
        // failed download, only the partial temp file is removed.
        if (result) {
            deleteRecursively(targetFile);
            result = tempFile.renameTo(targetFile);
        } else {
            deleteRecursively(tempFile);
        }
        AppLog.logTrace(TAG, "download resource: " + url + ", result: " + result);
        return result;
    }

    @Override
    public String getVariable(String scriptId, String key) {
        if (scriptId == null || scriptId.isEmpty()
                || key == null || key.isEmpty()) {
            return null;
        }
        String value = null;
        try {
            SQLiteDatabase rdb = this.getReadableDatabase();
            String table = "variables";
            String selection = "script_id = ? AND "
                    + "name = ?";
            Cursor cursor = rdb.query(table, new String[]{"value"},
                    selection, new String[]{scriptId, key}, null, null, null, null);
            if (cursor.moveToNext()) {
                value = this.cursorToValue(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public ScriptMatchConfig getMatchRules(int id) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = new String[]{"run_at",
                    "matches", "exclude_matches",
                    "includes", "excludes"};
            String selection = "_id = " + id;
            Cursor cursor = db.query("scripts", columns,
                    selection, null, null, null, null);
            if (cursor.moveToNext()) {
                ScriptMatchConfig data = new ScriptMatchConfig();
                data.setRunAt(cursor.getInt(0));
                data.setMatches(cursor.getString(1));
                data.setExcludeMatches(cursor.getString(2));
                data.setIncludes(cursor.getString(3));
                data.setExcludes(cursor.getString(4));
                cursor.close();
                return data;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ScriptMatchConfig getScriptOverrides(int id) {
        String json = this.queryUserOverrides(id);
        return ScriptMatchConfig.fromJson(json);
    }

    @Override
    public int addScript(ScriptBundle info) {
        AppLog.logTrace(TAG, "add script: " + info);
        if (info == null) {
            return 0;
        }
        ContentValues values = this.scriptBundleToValues(info);
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert("scripts", null, values);
        return (int) id;
    }

    @Override
    public boolean updateScript(int id, ScriptBundle info) {
        boolean result = false;
        if (id > 0 && info != null) {
            ContentValues values = this.scriptBundleToValues(info);
            values.remove("created_at");

            ScriptContent scriptInfo = info.getContent();
            // Without a comment in the bundle, user_overrides is left out so the stored overrides
            // survive. The stored JSON is also copied into the caller's content object.
            if (scriptInfo == null || scriptInfo.getComment() == null) {
                values.remove("user_overrides");
                String comment = this.queryUserOverrides(id);
                if (scriptInfo != null) {
                    scriptInfo.setComment(comment);
                }
            }

            SQLiteDatabase db = this.getWritableDatabase();
            String selection = "_id = " + id;
            int r = db.update("scripts", values,
                    selection, null);
            result = r > 0;
        }
        return result;
    }

    @Override
    public boolean deleteScript(int id) {
        boolean result = false;
        if (id > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            String selection = "_id = " + id;
            int r = db.delete("scripts", selection, null);
            result = r > 0;
        }
        return result;
    }

    @Override
    public void saveVariable(String scriptId, String key, String value) {
        if (scriptId == null || scriptId.isEmpty()
                || key == null || key.isEmpty()) {
            return;
        }
        // Runs before the value check so that saving an empty value removes any existing one.
        this.deleteVariable(scriptId, key);
        if (value == null || value.isEmpty()) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The delete and insert share one transaction, so another reader never sees the pair
            // with no row, and a failed insert rolls back the delete.
            db.beginTransaction();
            String selection = "script_id = ? AND "
                    + "name = ?";
            String[] args = new String[]{scriptId, key};
            db.delete("variables", selection, args);
            ContentValues values = this.variableToValues(
                    scriptId, key, value);
            db.insert("variables", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean deleteVariable(String scriptId, String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = "script_id = ? AND "
                + "name = ?";
        String[] args = new String[]{scriptId, key};
        int result = db.delete("variables", selection, args);
        return result > 0;
    }

    @Override
    public boolean deleteVariables(String scriptId) {
        if (scriptId == null || scriptId.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = "script_id = ?";
        String[] args = new String[]{scriptId};
        int result = db.delete("variables", selection, args);
        return result > 0;
    }

    @Override
    public String[] getVariableNames(String scriptId) {
        if (scriptId == null || scriptId.isEmpty()) {
            return new String[0];
        }
        List<String> rows = new ArrayList<>();
        try {
            SQLiteDatabase rdb = this.getReadableDatabase();
            String table = "variables";
            String selection = "script_id = ?";
            Cursor cursor = rdb.query(table, new String[]{"name"},
                    selection, new String[]{scriptId}, null, null, null, null);
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndexOrThrow("name");
                String key = cursor.getString(index);
                if (key == null || key.isEmpty()) {
                    continue;
                }
                rows.add(key);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows.toArray(new String[0]);
    }

    @Override
    public boolean updateUserOverrides(int id, ScriptMatchConfig data) {
        if (id <= 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("user_overrides",
                ScriptMatchConfig.toJson(data));
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = "_id = " + id;
        int r = db.update("scripts", values,
                selection, null);
        return r > 0;
    }

    @Override
    public boolean setScriptEnabled(int id, boolean flag) {
        AppLog.logTrace(TAG, "set script enabled, script: " + id + ", enalbed: " + flag);
        if (id <= 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("enabled", flag ? 1 : 0);
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = "_id = " + id;
        int r = db.update("scripts", values,
                selection, null);
        return r > 0;
    }

    /**
     * Meta values go in first and content values second, so keys both write (_id, enabled) take
     * the content's value. For example, meta enabled true with content enabled false is stored as
     * 0.
     */
    public final ContentValues scriptBundleToValues(ScriptBundle info) {
        ContentValues values = new ContentValues();
        if (info == null) {
            return values;
        }
        values.putAll(this.scriptMetaToValues(info.getMeta()));
        values.putAll(this.scriptDetailToValues(info.getContent()));
        return values;
    }

    /**
     * _id is set only when positive, so a new script with id 0 gets an automatic row id on insert.
     */
    public final ContentValues scriptMetaToValues(ScriptMeta info) {
        ContentValues values = new ContentValues();
        if (info == null) {
            return values;
        }
        if (info.getId() > 0) {
            values.put("_id", info.getId());
        }
        values.put("name", info.getName());
        values.put("version", info.getVersion());
        values.put("enabled", info.isEnabled() ? 1 : 0);
        values.put("icon_url", info.getIconUrl());
        values.put("homepage_url", info.getHomepageUrl());
        values.put("download_url", info.getDownloadUrl());
        values.put("last_updated_at", info.getLastUpdatedAt());
        values.put("created_at", info.getCreatedAt());
        return values;
    }

    /**
     * Returns empty values for null content, which leaves script_id and content unset.
     */
    public final ContentValues scriptDetailToValues(ScriptContent info) {
        ContentValues values = new ContentValues();
        if (info == null) {
            return values;
        }
        if (info.getId() > 0) {
            values.put("_id", info.getId());
        }
        values.put("script_id", info.getScriptId());
        // Null content is stored as an empty string because the content column is NOT NULL.
        String content = info.getContent() == null ? "" : info.getContent();
        values.put("content", content);
        values.put("matches", info.getMatches());
        values.put("exclude_matches", info.getExcludeMatches());
        values.put("includes", info.getIncludes());
        values.put("excludes", info.getExcludes());
        values.put("run_at", info.getRunAt());
        values.put("requires", info.getRequires());
        values.put("resources", info.getResources());
        values.put("enabled", info.isEnabled() ? 1 : 0);
        values.put("grant", info.getGrants());
        values.put("flags", info.getFlags());
        // The content's comment field is what gets persisted as the user_overrides JSON.
        values.put("user_overrides", info.getComment());
        return values;
    }

    /**
     * Expects the cursor on a row that has every looked-up column. Any missing column makes the
     * whole result null, and callers then skip the row.
     */
    public final ScriptMeta cursorToScriptMeta(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        try {
            ScriptMeta data = new ScriptMeta();
            int index = cursor.getColumnIndexOrThrow("_id");
            data.setId(cursor.getInt(index));
            index = cursor.getColumnIndexOrThrow("name");
            data.setName(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("version");
            data.setVersion(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("enabled");
            data.setEnabled(cursor.getInt(index) == 1);
            index = cursor.getColumnIndexOrThrow("icon_url");
            data.setIconUrl(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("homepage_url");
            data.setHomepageUrl(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("download_url");
            data.setDownloadUrl(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("last_updated_at");
            data.setLastUpdatedAt(cursor.getLong(index));
            index = cursor.getColumnIndexOrThrow("created_at");
            data.setCreatedAt(cursor.getLong(index));
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same contract as cursorToScriptMeta, but over the columns in DETAIL_COLUMNS.
     */
    public final ScriptContent cursorToDetail(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        try {
            ScriptContent data = new ScriptContent();
            int index = cursor.getColumnIndexOrThrow("_id");
            data.setId(cursor.getInt(index));
            index = cursor.getColumnIndexOrThrow("script_id");
            data.setScriptId(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("content");
            data.setContent(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("matches");
            data.setMatches(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("exclude_matches");
            data.setExcludeMatches(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("includes");
            data.setIncludes(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("excludes");
            data.setExcludes(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("run_at");
            data.setRunAt(cursor.getInt(index));
            index = cursor.getColumnIndexOrThrow("requires");
            data.setRequires(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("resources");
            data.setResources(cursor.getString(index));
            index = cursor.getColumnIndexOrThrow("enabled");
            data.setEnabled(cursor.getInt(index) == 1);
            index = cursor.getColumnIndexOrThrow("grant");
            data.setGrants(cursor.getInt(index));
            index = cursor.getColumnIndexOrThrow("flags");
            data.setFlags(cursor.getInt(index));
            index = cursor.getColumnIndexOrThrow("user_overrides");
            data.setComment(cursor.getString(index));
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final String cursorToValue(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        try {
            int index = cursor.getColumnIndexOrThrow("value");
            return cursor.getString(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final ContentValues variableToValues(String scriptId, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("script_id", scriptId);
        values.put("name", key);
        values.put("value", value);
        return values;
    }

    /**
     * The CursorWindow(String, long) constructor exists only from API 28. Older devices keep the
     * default window. The new size is 4L * 1024 * 1024 = 4,194,304 bytes.
     */
    public final void setCursorWindow(Cursor cursor) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (cursor instanceof AbstractWindowedCursor) {
                AbstractWindowedCursor awc = (AbstractWindowedCursor) cursor;
                CursorWindow cursorWindow = new CursorWindow("test",
                        4L * 1024 * 1024);
                awc.setWindow(cursorWindow);
            }
        }
    }

    /**
     * The same URL always maps to the same file name. Returns null when there is no resource
     * directory or no URL, and the file may not exist yet.
     */
    public final File getResourceFile(String url) {
        if (this.resourceDir == null || this.resourceDir.isEmpty()) {
            return null;
        }
        if (url == null || url.isEmpty()) {
            return null;
        }
        String name = this.hashResourceName(url);
        return new File(this.resourceDir, name);
    }

    public final String hashResourceName(String url) {
        return Md5.md5(url);
    }

    @Override
    public boolean cleanResources(Set<String> liveUrls) {
        if (this.resourceDir == null || this.resourceDir.isEmpty()) {
            return false;
        }
        File root = new File(this.resourceDir);
        if (liveUrls == null || liveUrls.isEmpty()) {
            boolean result = deleteRecursively(root);
            root.mkdirs();
            return result;
        }
        Set<String> hashes = new HashSet<>();
        for (String url : liveUrls) {
            hashes.add(this.hashResourceName(url));
        }
        boolean result = false;
        File[] files = root.listFiles();
        // An empty or unreadable directory leaves the result false; true needs at least one entry
        // and no failed deletes.
        if (files != null && files.length != 0) {
            int failedCount = 0;
            for (File file : files) {
                if (!hashes.contains(file.getName())) {
                    if (!deleteRecursively(file)) {
                        ++failedCount;
                    }
                }
            }
            if (failedCount == 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public ScriptMeta getScriptMeta(int id) {
        ScriptMeta item = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("scripts", SCRIPT_COLUMNS,
                    "_id = " + id, null, null, null, null);
            if (cursor.moveToNext()) {
                item = this.cursorToScriptMeta(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Returns the raw JSON text, or null when the row is missing, the column is null or the query
     * fails.
     */
    public String queryUserOverrides(int id) {
        String result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("scripts",
                    new String[]{"user_overrides"},
                    "_id = " + id, null, null, null, null);
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
