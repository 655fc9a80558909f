package app.flags;

/**
 * Typed key/value store that can be emptied in one call.
 */
public interface ClearableStore {
    void clear();

    boolean contains(String str);

    boolean getBoolean(String str, boolean z);

    int getInt(String str, int i);

    long getLong(String str, long j);

    String getString(String str, String str2);

    void putBoolean(String str, boolean z);

    void putInt(String str, int i);

    void putLong(String str, long j);

    void putString(String str, String str2);
}
