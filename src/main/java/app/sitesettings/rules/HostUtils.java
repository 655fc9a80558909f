package app.sitesettings.rules;

import java.util.Locale;

/**
 * Turns what the user typed or a page address into the host key site settings are stored under.
 */
public class HostUtils {
    /**
     * Trimmed, lower-case host without scheme, user info, port, path or trailing dot;
     * "https://WWW.Example.com:8080/a" gives "www.example.com".
     */
    public static String normalizeHost(String host) {
        // Null gives the empty string, never null.
        if (host == null) {
            return "";
        }
        String result = host.trim();
        int start = result.indexOf("://");
        if (start >= 0) {
            result = result.substring(start + 3);
        }
        int end = result.length();
        // The host ends at whichever of '/', '?' or '#' comes first.
        for (char c : new char[] {'/', '?', '#'}) {
            int i = result.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        result = result.substring(0, end);
        // The last '@' is used, so user info that itself contains '@' is cut whole.
        int at = result.lastIndexOf('@');
        if (at >= 0) {
            result = result.substring(at + 1);
        }
        int colon = result.indexOf(':');
        // A bracketed IPv6 host keeps its colons, and with them any port.
        if (colon >= 0 && !result.startsWith("[")) {
            result = result.substring(0, colon);
        }
        while (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.toLowerCase(Locale.ROOT);
    }
}
