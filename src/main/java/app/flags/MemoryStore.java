/*
 * Keeps typed values in a least-recently-used cache of 32 entries, so once it is full the least
 * recently used key drops out. Every call ignores a null or empty key. Reads return the default
 * when the entry is missing or holds another type. A null string is stored as NullMarker.SENTINEL,
 * so a key set to null reads back as null and not as the default.
 */
package app.flags;

import androidx.collection.LruCache;

public class MemoryStore implements ClearableStore {
    /**
     * Holds Integer, Long, Boolean, String or NullMarker values; getters test the type with
     * instanceof, so a value stored by putInt and read with getLong gives the default.
     */
    public final LruCache<String, Object> map = new LruCache<>(32);

    @Override
    public int getInt(String key, int defaultValue) {
        if (key != null && !key.isEmpty()) {
            Object value = this.map.get(key);
            if (value instanceof Integer) {
                return ((Integer) value).intValue();
            }
        }
        return defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (key != null && !key.isEmpty()) {
            Object value = this.map.get(key);
            if (value instanceof String) {
                return (String) value;
            }
            if (value instanceof NullMarker) {
                return null;
            }
        }
        return defaultValue;
    }

    @Override
    public void putString(String key, String value) {
        if (key != null && !key.isEmpty()) {
            if (value == null) {
                this.map.put(key, NullMarker.SENTINEL);
            } else {
                this.map.put(key, value);
            }
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (key != null && !key.isEmpty()) {
            Object value = this.map.get(key);
            if (value instanceof Long) {
                return ((Long) value).longValue();
            }
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (key != null && !key.isEmpty()) {
            Object value = this.map.get(key);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
        }
        return defaultValue;
    }

    @Override
    public void putLong(String key, long value) {
        if (key != null && !key.isEmpty()) {
            this.map.put(key, Long.valueOf(value));
        }
    }

    @Override
    public boolean contains(String key) {
        // Also true for a key set to a null string, because the marker object is stored and the
        // cache returns null only for a missing entry.
        return key != null && !key.isEmpty() && this.map.get(key) != null;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        if (key != null && !key.isEmpty()) {
            this.map.put(key, Boolean.valueOf(value));
        }
    }

    @Override
    public void putInt(String key, int value) {
        if (key != null && !key.isEmpty()) {
            this.map.put(key, Integer.valueOf(value));
        }
    }

    @Override
    public void clear() {
        // Empties the cache, so every later read returns its default until values are put again.
        this.map.evictAll();
    }
}
