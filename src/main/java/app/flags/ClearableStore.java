/*
 * Declares a typed key-value store that can also be emptied; each getter takes a default for when
 * the key holds nothing usable, and MemoryStore implements it.
 */
package app.flags;

public interface ClearableStore {
    void clear();

    boolean contains(String key);

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);
}
