package app.util2;

import android.os.Build;
import android.os.LocaleList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date stamps for file names and the locale codes sent to web pages and online services.
 */
public final class DateUtils2 {

    private DateUtils2() {
    }

    /**
     * Current date and time as yyyyMMdd_HHmmss, for file names.
     */
    public static String timestamp() {
        // Locale.ROOT keeps ASCII digits whatever the user's language; the time is in the default
        // time zone. A new formatter is made per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
    }

    /**
     * Today's date as yyyy-MM-dd, for file names.
     */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /**
     * The default locale as language_COUNTRY, e.g. "zh_CN".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * The language part of a locale string: "zh_CN" and "zh-TW" give "zh".
     */
    public static String getLanguage(String locale) {
        if (locale == null) {
            return "";
        }
        // '_' is tried first. A string with neither separator is lowercased whole, so "EN" gives
        // "en" and "" gives "".
        int end = locale.indexOf('_');
        if (end < 0) {
            end = locale.indexOf('-');
        }
        return (end < 0 ? locale : locale.substring(0, end)).toLowerCase(Locale.ROOT);
    }

    /**
     * BCP 47 form of the locale, e.g. "zh-CN".
     */
    public static String formatLocale(Locale locale) {
        return locale == null ? "" : locale.toLanguageTag();
    }

    public static String toLanguageCode(Locale locale) {
        return locale == null ? "" : locale.getLanguage();
    }

    /**
     * Android still reports the withdrawn ISO codes "iw", "in" and "ji"; online services expect
     * "he", "id" and "yi". Other codes pass unchanged.
     */
    public static String mapLanguageCode(String code) {
        if (code == null) {
            return "";
        }
        switch (code) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return code;
        }
    }

    /**
     * An Accept-Language value from the user's locale list in order, with falling weights, e.g.
     * "zh-CN,en-US;q=0.9".
     */
    public static String getLocales() {
        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = LocaleList.getDefault();
            // At most 10 entries, so the weights stay above zero: the tenth entry, index 9, gets
            // q=0.1.
            for (int i = 0; i < list.size() && i < 10; i++) {
                appendLanguage(sb, list.get(i), i);
            }
        } else {
            appendLanguage(sb, Locale.getDefault(), 0);
        }
        return sb.toString();
    }

    private static void appendLanguage(StringBuilder sb, Locale locale, int index) {
        if (index > 0) {
            sb.append(',');
        }
        sb.append(locale.toLanguageTag());
        if (index > 0) {
            // Locale.ROOT keeps the decimal point a '.' in every language. The first entry carries
            // no weight, which means q=1; index 2 gives ";q=0.8".
            sb.append(String.format(Locale.ROOT, ";q=%.1f", 1.0 - index * 0.1));
        }
    }
}
