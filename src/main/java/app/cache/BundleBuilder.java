/*
 * Fluent wrapper that fills one Bundle through chained put calls. Each put writes into the same
 * bundle and returns this builder, and getBundle returns that bundle itself rather than a copy.
 */
package app.cache;

import android.os.Bundle;

public class BundleBuilder {
    public final Bundle bundle = new Bundle();

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }
}
