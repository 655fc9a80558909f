/*
 * Text encoding helpers: HTML escaping of five special characters, plus delegates to Punycode host
 * encoding, Android's Uri.encode and a URL decoder. It keeps no state of its own.
 */
package app.browser.url;

import android.net.Uri;

import app.util2.StringCodec;

public final class HtmlEntities {

    public static final HtmlEntities INSTANCE = new HtmlEntities();

    public String escapeHtml(String raw) {
        // Null and empty input both give the empty string, never null.
        if (raw == null || raw.length() == 0) return "";

        StringBuilder sb = new StringBuilder(Math.max(16, raw.length()));

        for (int i = 0; i < raw.length(); ++i) {
            char c = raw.charAt(i);
            switch (c) {
                // Example: a<b & 'c' becomes a&lt;b &amp; &#039;c&#039;, and any other character,
                // non-ASCII included, passes through unchanged.
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#039;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    public String encodePunycodeHost(String input) {
        return Punycode.INSTANCE.encodeUrl(input);
    }

    public String encodeUri(String input) {
        return Uri.encode(input);
    }

    public String decodeUri(String input) {
        return StringCodec.urlDecode(input);
    }
}
