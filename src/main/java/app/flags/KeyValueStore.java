/*
 * Declares typed reads and writes of a key-value store with per-type defaults; PreferenceStore
 * backs it with SharedPreferences, and the writers are the names ending in 2.
 */
package app.flags;

public interface KeyValueStore {
    boolean contains(String key);

    int getInt(String key, int defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    long getLong(String key, long defaultValue);

    void putInt2(String key, int value);

    void putBoolean2(String key, boolean value);

    void putLong2(String key, long value);

    void putString2(String key, String value);
}
