/*
 * Reports the distribution channel supplied by BrowserApp, a short hex digest of it, and the
 * install source read from the APK by ChannelReader. It also holds build flags that are either
 * fixed constants or derived from the channel name.
 */
package app.util2;

import android.content.Context;

import apkchannel.ChannelReader;
import app.ui.util.LocaleUtils;

import java.util.Locale;

import mark.via.BrowserApp;

/**
 * Helpers around the app's distribution channel
 */
public class AppChannels {

    public static String getAppChannel() {
        return BrowserApp.getChannel();
    }

    public static String getChannelHash() {
        return hashChannel(getAppChannel());
    }

    /**
     * Sums each char code times its 1-based position, keeps the remainder mod 256 and prints it as
     * uppercase hex; "ab" gives 97*1 + 98*2 = 293, and 293 % 256 = 37, so "25", while null or
     * empty input gives "0".
     */
    public static String hashChannel(String s) {
        int code = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                code += s.charAt(i) * (i + 1);
            }
        }
        return Integer.toHexString(code % 256).toUpperCase(Locale.ROOT);
    }

    public static String getInstallSource(Context context) {
        String c = ChannelReader.getChannel(context.getApplicationContext());
        // Falls back to "unknown" when the APK carries no channel.
        return c == null ? "unknown" : c;
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    public static boolean isStandardBuild() {
        // Since isFeatureEnabled is constant true, this is true for every channel except "vivo".
        return isFeatureEnabled() && !isVivo();
    }

    public static boolean isBetaBuild() {
        return false;
    }

    public static boolean isHuawei() {
        return "huawei".equals(getAppChannel());
    }

    public static boolean isGenericBuild() {
        // True for any channel other than "huawei" and "vivo", including a null channel.
        return !isHuawei() && !isVivo();
    }

    public static boolean isVivo() {
        return "vivo".equals(getAppChannel());
    }

    public static boolean isSupported() {
        return isFeatureEnabled();
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean isCompactChannel() {
        return false;
    }

    public static boolean isCompactKeyboard() {
        return false;
    }

    public static boolean isUnclippedChannel() {
        return false;
    }

    public static boolean isClipDisabledChannel() {
        return false;
    }

    public static boolean isKeyboardHidden() {
        return false;
    }

    public static boolean requiresPermissionPrompt() {
        return false;
    }

    public static boolean isDefaultServerAvailable() {
        return LocaleUtils.isChinese(null);
    }
}
