/*
 * Reads Parcelable values from a Bundle, using the class-checked getters on API 33 and above and
 * the untyped deprecated getters below it.
 */
package app.ui.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Utilities for {@link Bundle}.
 */
public class BundleUtils {

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static <T> T getParcelable(Bundle bundle, String key, Class<T> type) {
        if (bundle == null || key == null) {
            return null;
        }

        // On API 33 and above a null type gives null, while older platforms ignore the type
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (type == null) {
                return null;
            }
            return bundle.getParcelable(key, type);
        } else {
            return bundle.getParcelable(key);
        }
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    @SuppressLint("NewApi")
    public static <T> ArrayList<T> getParcelableArrayList(Bundle bundle, String key, Class<? extends T> type) {
        if (bundle == null || key == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (type == null) {
                return null;
            }
            return bundle.getParcelableArrayList(key, type);
        } else {
            // The untyped list is cast unchecked, so element types are not verified below API 33.
            return (ArrayList<T>) bundle.getParcelableArrayList(key);
        }
    }

}
