package app.util2;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import app.browser.url.Punycode;
import app.features.AppConfigs;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display formatting (byte sizes, times, URLs, certificates) and the WebView data clearing used by
 * the clear-data options.
 */
public final class SizeFormatter {

    private SizeFormatter() {
    }

    /**
     * Binary units with one decimal above bytes, e.g. 1536 gives "1.5 KB"; a negative size gives
     * "0 B".
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return Math.max(bytes, 0) + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        // Starts at -1 so the first division lands on KB. For example, 1536 becomes 1.5 with unit
        // 0.
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        // Locale.ROOT keeps '.' as the decimal mark in every device locale. For example, 1048576
        // gives "1.0 MB".
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * The title, or the display form of the URL when the title is empty; may be "" when both are.
     */
    public static String format(String title, String url) {
        // A title of only blanks counts as empty, but a title with text is returned untrimmed.
        if (title != null && !title.trim().isEmpty()) {
            return title;
        }
        return url == null ? "" : formatUrl(url);
    }

    /**
     * The URL as a reader sees it: punycode hosts shown in Unicode and percent escapes of the
     * path decoded; the scheme is kept.
     */
    public static String formatUrl(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        // Hosts are decoded first, then the whole URL goes through decodePath, so '+' stays '+' in
        // the path and the query alike.
        return StringCodec.decodePath(Punycode.INSTANCE.decodeUrl(url));
    }

    /**
     * Date and time in the default locale's medium/short style; 0 or less (never) gives "".
     */
    public static String formatTime(long millis) {
        if (millis <= 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Subject, issuer and validity of a server certificate, one field per line.
     */
    public static CharSequence describeCertificate(Context context, SslCertificate certificate) {
        // Labels are fixed English text; only the dates follow the device locale.
        StringBuilder sb = new StringBuilder();
        SslCertificate.DName to = certificate.getIssuedTo();
        SslCertificate.DName by = certificate.getIssuedBy();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        if (to != null) {
            // The common-name line is always written when the name object exists. Organization and
            // unit lines are added only when set.
            sb.append("Issued to: ").append(to.getCName()).append('\n');
            appendIfSet(sb, "Organization: ", to.getOName());
            appendIfSet(sb, "Unit: ", to.getUName());
        }
        if (by != null) {
            sb.append("Issued by: ").append(by.getCName()).append('\n');
            appendIfSet(sb, "Organization: ", by.getOName());
        }
        Date from = certificate.getValidNotBeforeDate();
        Date until = certificate.getValidNotAfterDate();
        if (from != null) {
            sb.append("Valid from: ").append(df.format(from)).append('\n');
        }
        if (until != null) {
            sb.append("Valid until: ").append(df.format(until)).append('\n');
        }
        // The trim drops the final newline. A certificate with no names and no dates gives "".
        return sb.toString().trim();
    }

    private static void appendIfSet(StringBuilder sb, String label, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(label).append(value).append('\n');
        }
    }

    /**
     * Opens the system page with this app's details (version, storage, permissions).
     */
    public static void showDetails(Context context) {
        IntentUtils.tryStartActivity(context, IntentUtils.appSettingsIntent());
    }

    // ===== sites that open in their own apps =====

    /**
     * Whether the host is on the remote config's base host list (sites whose links may open in
     * their app).
     */
    public static boolean isListedHost(String host) {
        return AppConfigs.getConfig().matchesWlb(host);
    }

    /**
     * Whether the page's host is on the remote config's app-link list.
     */
    public static boolean isListedUrl(String url) {
        return AppConfigs.getConfig().matchesWlr(url);
    }

    // ===== clearing WebView data =====

    public static void clearWebStorage(Context context) {
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Site data pages keep in files on the device: web storage and the WebView's databases.
     */
    public static void clearLocalFiles(Context context) {
        WebStorage.getInstance().deleteAllData();
        // Only databases whose names start with "webview" are removed; the app's own databases in
        // the same list are kept.
        for (String name : context.databaseList()) {
            if (name.startsWith("webview")) {
                context.deleteDatabase(name);
            }
        }
    }

    public static void clearCookies(Context context) {
        CookieManager cookies = CookieManager.getInstance();
        // removeAllCookies exists from API 21. Its null callback means nothing is told when it is
        // done, and flush writes the emptied store to disk. Older versions have only
        // removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookies.removeAllCookies(null);
            cookies.flush();
        } else {
            cookies.removeAllCookie();
        }
    }

    /**
     * clearFormData and the HTTP auth call are deprecated on later API levels.
     */
    @SuppressWarnings("deprecation")
    public static void clearFormData(Context context) {
        WebViewDatabase database = WebViewDatabase.getInstance(context);
        database.clearFormData();
        // User names and passwords the WebView saved for HTTP authentication are cleared along
        // with form data.
        database.clearHttpAuthUsernamePassword();
    }

    /**
     * Site location grants kept by the WebView.
     */
    public static void clearPermissions() {
        GeolocationPermissions.getInstance().clearAll();
    }

    /**
     * Site icons: the icon store and the cached favicons.
     */
    public static void clearIcons(Context context) {
        // Two separate stores: the icon directory is removed recursively, and the favicons folder
        // is removed from the external cache.
        CacheCleaner.deleteRecursively(new File(IconCache.getIconDirectory(context)));
        FileUtils2.deletePath(FileUtils2.getExternalCacheSubdir(context, "favicons"));
    }
}
