/*
 * Detects which vendor system build the device runs and answers name checks against that label.
 * isRom probes system properties through getSystemProperty, which runs the getprop command, then
 * falls back to build display and manufacturer strings. It stores the result in the shared static
 * romName so that later calls only compare.
 */
package app.ui.util;

import android.text.TextUtils;

import app.util2.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;

public class RomDetector {
    /**
     * Null until the first isRom call finishes; every branch there assigns a non-null label, which
     * later calls treat as final.
     */
    public static String romName;

    public static boolean isRom(String name) {
        if (romName != null) {
            return romName.equals(name);
        }
        // The first property with a non-empty value wins, so the order of these checks matters; a
        // null from a failed read counts as absent.
        if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))
                || !TextUtils.isEmpty(getSystemProperty("ro.mi.os.version.name"))) {
            romName = "MIUI";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))) {
            romName = "EMUI";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom"))) {
            romName = "OPPO";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version"))) {
            romName = "VIVO";
        } else if (!TextUtils.isEmpty(getSystemProperty("ro.smartisan.version"))) {
            romName = "SMARTISAN";
        } else if (DeviceInfo.getDisplay() != null
                && DeviceInfo.getDisplay().toUpperCase(Locale.ROOT).contains("FLYME")) {
            romName = "FLYME";
        } else if (DeviceInfo.getManufacturer() != null) {
            romName = DeviceInfo.getManufacturer().toUpperCase(Locale.ROOT);
        } else {
            // Reached only when no manufacturer is reported; the reflective brand lookup below may
            // replace UNKNOWN, and any failure in it is printed and ignored.
            romName = "UNKNOWN";
            try {
                Class<?> clz = Class.forName("com.huawei.system.BuildEx");
                Method method = clz.getMethod("getOsBrand");
                if ("HARMONY".toLowerCase(Locale.ROOT).equals(method.invoke(clz))) {
                    romName = "HARMONY";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return romName.equals(name);
    }

    public static String getSystemProperty(String propName) {
        String line = null;
        BufferedReader input = null;
        try {
            // Only the first line of output is kept; an IOException leaves it null, and finally
            // closes the reader either way.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
        } catch (IOException ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public static boolean isEmui() {
        return isRom("EMUI");
    }

    public static boolean isHarmonyOs() {
        return isRom("HARMONY");
    }

}
