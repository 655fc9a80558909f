/*
 * Reads the primary locale from a context's resource configuration and tests it for the country
 * code CN or for a right-to-left layout direction.
 */
package app.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public class LocaleUtils {

    public static Locale getLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }

        int sdk = Build.VERSION.SDK_INT;
        Configuration config = context.getResources()
                .getConfiguration();
        // From API 24 the configuration holds a locale list, whose first entry is the primary
        // locale.
        if (sdk >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        } else {
            return config.locale;
        }
    }


    /**
     * Uses the locale of the given context, or the default locale if the context is null.
     *
     * @return whether that locale's country is CN
     */
    public static boolean isChinese(Context context) {
        final Locale locale = getLocale(context);
        return isChineseLocale(locale);
    }


    public static boolean isChineseLocale(Locale locale) {
        // The match is exact and case-sensitive, so only "CN" passes; a locale with no country
        // gives an empty string and fails.
        return (locale != null) && (locale.getCountry().equals("CN"));
    }


    public static boolean isRtl(Context context) {
        final Locale locale = getLocale(context);
        return isRtlLocale(locale);
    }


    public static boolean isRtlLocale(Locale locale) {
        return (TextUtilsCompat.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL);
    }

}
