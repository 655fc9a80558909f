package app.flags;

/**
 * Persistent key/value storage. Reads take a default for missing keys.
 */
public interface KeyValueStore {
    boolean contains(String str);

    int getInt(String str, int i);

    boolean getBoolean(String str, boolean z);

    String getString(String str, String str2);

    long getLong(String str, long j);

    void putInt2(String str, int i);

    void putBoolean2(String str, boolean z);

    void putLong2(String str, long j);

    void putString2(String str, String str2);
}
