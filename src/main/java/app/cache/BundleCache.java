/*
 * Process-wide map from string keys to Bundles, reached through the lazily created getInstance
 * singleton. Builder collects values into a fresh Bundle, and commit stores it under its key.
 * Reads through get honour two reserved entries inside the stored bundle: an expiry time in whole
 * seconds of SystemClock.elapsedRealtime, and a throwaway flag that makes the entry single-use.
 */
package app.cache;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class BundleCache {
    public static BundleCache self;

    public final Map<String, Bundle> entries;

    public BundleCache() {
        entries = new HashMap<>();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static BundleCache getInstance() {
        if (self == null) {
            self = new BundleCache();
        }
        return self;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /**
     * Expiry is checked before the throwaway flag, so an expired entry is dropped and yields null.
     * Example: with expired_time 1060, a read at second 1060 still returns the bundle, while a
     * read at second 1061 removes it and returns null.
     */
    public Bundle get(String key) {
        Bundle bundle = entries.get(key);
        if (bundle == null) {
            return null;
        }
        boolean throwaway = bundle.getBoolean("throwaway", false);
        if (bundle.containsKey("expired_time")) {
            long expiredTime = bundle.getLong("expired_time");
            long currentTime = SystemClock.elapsedRealtime() / 1000;
            if (expiredTime < currentTime) {
                remove(key);
                return null;
            }
        }
        if (throwaway) {
            remove(key);
        }
        return bundle;
    }

    public void put(String key, Bundle bundle) {
        this.entries.put(key, bundle);
    }

    public static class Builder {
        public final Bundle data;
        public String key;

        public Builder() {
            data = new Bundle();
        }

        /**
         * An empty bundle deletes any existing entry for the key, so committing a builder with
         * nothing put in it clears that key.
         */
        public void commit() {
            if (data.isEmpty()) {
                BundleCache.getInstance().remove(key);
            } else {
                BundleCache.getInstance().put(key, data);
            }
        }

        public Builder putInt(String key, int value) {
            data.putInt(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            data.putLong(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            data.putString(key, value);
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setExpirySeconds(int seconds) {
            long expiredTime = (SystemClock.elapsedRealtime() / 1000) + seconds;
            putLong("expired_time", expiredTime);
            return this;
        }
    }
}
