/*
 * Shared constants: the UTF-8 charset and its name, the running SDK level, and a default URL
 * picked once, at class load, by whether AppChannels reports its feature enabled.
 */
package app.config;

import android.os.Build;

import java.nio.charset.Charset;

import app.util2.AppChannels;

public final class AppConstants {
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    public static final String utf8Name = utf8Charset.name();
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static final String defaultUrl = AppChannels.isFeatureEnabled() ? "https://m.baidu.com/?tn=&from=YOUR_CHANNEL_ID" : "https://www.google.com/";
}
