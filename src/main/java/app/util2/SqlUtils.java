/*
 * Collects cursor and SQL LIKE helpers. setCursorWindow (API 28+) and setDefaultWindowSize (below
 * API 28) each change the cursor window size on their own API range. escapeLike and
 * buildLikeSelection produce a LIKE clause with its bound arguments, and buildPlaceholders
 * produces an IN-style placeholder list. expandUrlVariants turns one URL into the spellings to
 * look it up under: without a lone trailing slash, with a punycode host decoded, and with a
 * percent-encoded path decoded.
 */
package app.util2;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Build;

import androidx.core.util.Pair;

import app.browser.url.UrlHelper;
import app.browser.url.Punycode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * SQL helpers for cursors and LIKE queries.
 */
public class SqlUtils {

    /**
     * Only from API 28 does the cursor get a new window of windowSize bytes, and only when it is
     * an AbstractWindowedCursor; other cursors are left as they are.
     */
    public static void setCursorWindow(Cursor cursor, int windowSize) {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        if (cursor instanceof AbstractWindowedCursor) {
            CursorWindow window = new CursorWindow("test", windowSize);
            ((AbstractWindowedCursor) cursor).setWindow(window);
        }
    }

    /**
     * Below API 28, the process-wide default window size is changed by writing a private static
     * CursorWindow field through reflection. Any failure is logged through Timber and otherwise
     * ignored.
     */
    public static void setDefaultWindowSize(int windowSize) {
        if (Build.VERSION.SDK_INT >= 28) {
            return;
        }
        try {
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, windowSize);
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    public static String escapeLike(String value) {
        String escaping;
        // Returns null both for empty input and when nothing needs escaping. Callers treat null as
        // "use the value as is".
        if ((null == value) || value.isEmpty()) {
            return null;
        }
        // escape characters
        StringBuilder stringBuilder = null;
        int length = value.length();
        // The loop steps by code point, so surrogate pairs are copied whole. The builder is only
        // created at the first '_' or '%'; the text before that point is copied in once. Example:
        // "50%_off" gives 50\%\_off, while "abc" gives null.
        for (int i = 0; i < length; i += Character.charCount(value.codePointAt(i))) {
            int c = value.codePointAt(i);
            if ((c == '_') || (c == '%')) {
                if (stringBuilder == null) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(value.substring(0, i));
                }
                stringBuilder.append('\\');
            }
            if (stringBuilder != null) {
                stringBuilder.appendCodePoint(c);
            }
        }
        if (stringBuilder != null) {
            escaping = stringBuilder.toString();
        } else {
            escaping = null;
        }

        return escaping;
    }

    public static Pair<String, String[]> buildLikeSelection(String key, String legacyColumn, String visibleColumn) {
        if ((key == null) || key.isEmpty()) {
            return null;
        }

        // replace '_' and '%'
        String escaping = escapeLike(key);

        // The ESCAPE clause is added only when the key actually contains an escaped character.
        String escape = "";
        if (escaping != null) {
            escape = " escape '\\'";
        }
        if (escaping != null) {
            key = escaping;
        }
        // urls are matched by prefix only
        boolean clipboard = UrlHelper.instance.isWebUrl(key);

        String selection;
        String[] selectionArgs;
        if (clipboard) {
            selection = visibleColumn + " like ?" + escape;
            selectionArgs = new String[]{key + '%'};
        } else {
            // In a LIKE pattern, '_' matches exactly one character, so rule_contain finds the key
            // anywhere after the first character, and rule_prefix covers a match at the start.
            // Example: key "ab" gives the arguments {"%_ab%", "%_ab%", "ab%"}, bound to visible,
            // legacy and legacy in that order.
            String rule_contain = "%_" + key + '%',
                    rule_prefix = key + '%';
            selection = visibleColumn + " like ?" + escape + " or " +
                    legacyColumn + " like ?" + escape + " or " +
                    legacyColumn + " like ?" + escape;
            selectionArgs = new String[]{rule_contain, rule_contain, rule_prefix};
        }

        return new Pair<>(selection, selectionArgs);
    }

    /**
     * Gives one '?' per count inside parentheses. For example, 3 gives "(?, ?, ?)" and 1 gives
     * "(?)". A count of zero or less throws.
     */
    public static String buildPlaceholders(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("count can smaller than 0");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("(?");
        while (--count > 0) {
            builder.append(", ?");
        }
        builder.append(")");
        return builder.toString();
    }

    public static String[] expandUrlVariants(String seed) {
        // An empty seed throws NullPointerException, as a null one does. The seed itself is always
        // the first entry of the result.
        if ((seed == null) || seed.isEmpty()) {
            throw new NullPointerException("seed can not be null");
        }

        List<String> list = new ArrayList<>();
        list.add(seed);

        // remove ending '/'
        String deprecated = null;
        String schemeMarker = "://";
        int firstScheme = seed.indexOf(schemeMarker);
        // firstSlash stays -1 when there is no "://" after index 0. In that case none of the later
        // branches run, and the result is just the seed.
        int firstSlash = -1;
        if (firstScheme > 0) {
            firstSlash = seed.indexOf('/', firstScheme + schemeMarker.length());
        }

        String punycode = seed, decode = null;
        if ((firstScheme > 0) && (seed.charAt(seed.length() - 1) == '/') && (firstSlash == seed.length() - 1)) {
            deprecated = seed.substring(0, seed.length() - 1);
            list.add(deprecated);
        }

        // handle punycode
        if (((firstScheme > 0) && (punycode.indexOf("xn--", firstScheme + schemeMarker.length()) > 0))) {
            String uncoding;
            // The host part runs from just after "://" up to the first slash, or to the end. Only
            // that part goes to Punycode.decodeUrl, and the scheme and path are joined back around
            // the result.
            int uri_end = ((firstSlash >= 0) ? firstSlash : punycode.length());
            String uri = punycode.substring(firstScheme + schemeMarker.length(), uri_end);
            uncoding = Punycode.INSTANCE.decodeUrl(uri);
            decode = punycode.substring(0, firstScheme + schemeMarker.length()) +
                    uncoding + punycode.substring(uri_end);
            list.add(decode);

            if (deprecated != null) {
                // The decoded URL still ends with the slash, so it is cut off to match the
                // slash-less variant added above.
                list.add(decode.substring(0, decode.length() - 1));
            }
        }

        // variants with the percent-encoded path decoded
        if (firstSlash > 0 && (deprecated == null)) {
            String pathSec = seed.substring(firstSlash);
            int index = pathSec.indexOf('%');
            if (index >= 0) {
                list.add(seed.substring(0, firstSlash) + StringCodec.decodePath(pathSec));

                if (decode != null) {
                    // The decoded host can differ in length from the encoded one, so the slash
                    // position is looked up again in the decoded string.
                    firstSlash = decode.indexOf('/', firstScheme + schemeMarker.length());
                    list.add(decode.substring(0, firstSlash) + StringCodec.decodePath(pathSec));
                }
            }
        }

        String[] result = new String[list.size()];
        int index = 0;
        for (String s : list) {
            result[index++] = s;
        }
        return result;
    }
}
