package app.util2;

import app.net.util.Md5;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL percent-encoding and a change digest for edit screens.
 */
public final class StringCodec {

    private StringCodec() {
    }

    /**
     * Form encoding in UTF-8 (spaces become '+'); null gives "".
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Form decoding in UTF-8 ('+' becomes a space); malformed input is returned unchanged.
     */
    public static String urlDecode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Percent-decoding of a URL path: unlike urlDecode a '+' stays a '+', since only query forms
     * use it for spaces.
     */
    public static String decodePath(String path) {
        if (path == null) {
            return null;
        }
        // Escaping '+' as %2B first makes the decoder return '+' instead of a space. For example,
        // "a+b%20c" gives "a+b c".
        return urlDecode(path.replace("+", "%2B"));
    }

    /**
     * A digest of the values in order, for telling whether an edit form changed: "" when every
     * value is null or empty, so an untouched new form compares equal to "no record". Null counts
     * as "", and each value is length-prefixed so ("ab","c") and ("a","bc") differ.
     */
    public static String hashKey(String... values) {
        StringBuilder sb = new StringBuilder();
        boolean empty = true;
        for (String value : values) {
            String v = value == null ? "" : value;
            if (!v.isEmpty()) {
                empty = false;
            }
            // With the length prefix, ("ab","c") gives "2:ab1:c" and ("a","bc") gives "1:a2:bc".
            sb.append(v.length()).append(':').append(v);
        }
        // No values at all, or only null and "", give "" without hashing.
        return empty ? "" : Md5.md5(sb.toString());
    }
}
