/*
 * Backs KeyValueStore with an Android SharedPreferences file whose name the caller supplies. Each
 * getter returns the default and each writer does nothing when the key is null or empty. Each
 * write opens an editor, puts one value and calls apply, which updates the in-memory copy at once
 * and writes to disk in the background.
 */
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore implements KeyValueStore {
    public final SharedPreferences prefs;

    public PreferenceStore(Context context, String prefName) {
        // Goes through the application context so the store does not keep a short-lived context
        // alive; mode 0 keeps the file private to the app.
        this.prefs = context.getApplicationContext().getSharedPreferences(prefName, 0);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }
        // SharedPreferences throws ClassCastException when the key holds another type, whereas
        // MemoryStore returns the default in that case.
        return this.prefs.getInt(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }
        return this.prefs.getString(key, defaultValue);
    }

    @Override
    public void putString2(String key, String value) {
        if (key != null && !key.isEmpty()) {
            // A null value is passed on, and SharedPreferences treats putString with null as
            // removing the key.
            this.prefs.edit().putString(key, value).apply();
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }
        return this.prefs.getBoolean(key, defaultValue);
    }

    @Override
    public void putInt2(String key, int value) {
        if (key != null && !key.isEmpty()) {
            this.prefs.edit().putInt(key, value).apply();
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }
        return this.prefs.getLong(key, defaultValue);
    }

    @Override
    public void putLong2(String key, long value) {
        if (key != null && !key.isEmpty()) {
            this.prefs.edit().putLong(key, value).apply();
        }
    }

    @Override
    public void putBoolean2(String key, boolean value) {
        if (key != null && !key.isEmpty()) {
            this.prefs.edit().putBoolean(key, value).apply();
        }
    }

    @Override
    public boolean contains(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        return this.prefs.contains(key);
    }
}
