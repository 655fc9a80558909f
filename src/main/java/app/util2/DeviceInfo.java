/*
 * Reads device build properties and answers camera-feature questions. Each string getter reads its
 * Build value once and stores it in the shared valueCache under its own fixed key, so later calls
 * return the stored copy. The camera checks go through the Context's PackageManager and answer
 * true when either the Context or the PackageManager is null. The static enabled flag is only read
 * and written through isEnabled and setEnabled and has no tie to the other members.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

/**
 * Helper class for obtaining information about the device that the application
 * is running on.
 */
public class DeviceInfo {

    /**
     * Keys 1 through 7 are each used by exactly one getter, in declaration order from brand (1) to
     * manufacturer (7).
     */
    public static final SparseArray<String> valueCache = new SparseArray<>();

    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static boolean enabled = false;

    public static String getBrand() {
        String value = valueCache.get(1);
        // A missing entry means the property has not been read yet. A Build value that is itself
        // null is never cached, so it is read again on every call.
        if (null == value) {
            value = Build.BRAND;
            valueCache.put(1, value);
        }
        return value;
    }

    public static String getModel() {
        String value = valueCache.get(2);
        if (null == value) {
            value = Build.MODEL;
            valueCache.put(2, value);
        }
        return value;
    }

    public static String getProduct() {
        String value = valueCache.get(3);
        if (null == value) {
            value = Build.PRODUCT;
            valueCache.put(3, value);
        }
        return value;
    }

    public static String getAbi() {
        String value = valueCache.get(4);
        if (null == value) {
            // From API 21 the full supported ABI list is joined with single spaces. Older levels
            // join the primary and secondary ABI fields with one space.
            if (Build.VERSION.SDK_INT >= 21) {
                value = TextUtils.join(" ", Build.SUPPORTED_ABIS);
            } else {
                value = Build.CPU_ABI + " " + Build.CPU_ABI2;
            }
            valueCache.put(4, value);
        }
        return value;
    }

    public static String getOsVersion() {
        String value = valueCache.get(5);
        if (null == value) {
            value = Build.VERSION.RELEASE;
            valueCache.put(5, value);
        }
        return value;
    }

    public static String getDisplay() {
        String value = valueCache.get(6);
        if (null == value) {
            value = Build.DISPLAY;
            valueCache.put(6, value);
        }
        return value;
    }

    public static String getManufacturer() {
        String value = valueCache.get(7);
        if (null == value) {
            value = Build.MANUFACTURER;
            valueCache.put(7, value);
        }
        return value;
    }

    public static boolean hasCamera(Context context) {
        if (null == context) {
            return true; // Provide a default value to use when context is null
        }
        PackageManager pm = context.getPackageManager();
        // API 17+ asks for any camera, front or back. Older levels can only ask for the generic
        // camera feature. A null PackageManager answers true, as the null Context does.
        return (null == pm || pm.hasSystemFeature(Build.VERSION.SDK_INT >= 17 ?
                PackageManager.FEATURE_CAMERA_ANY : PackageManager.FEATURE_CAMERA));
    }

    public static boolean hasCameraFlash(Context context) {
        if (null == context) {
            return true; // Provide a default value to use when context is null
        }
        PackageManager pm = context.getPackageManager();
        // Same fallback as hasCamera: a missing PackageManager counts as having a flash.
        return (null == pm || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
