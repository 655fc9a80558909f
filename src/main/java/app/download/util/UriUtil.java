package app.download.util;

import java.io.IOException;
import java.util.Locale;

import app.download.storage.SeekableOutput;
import app.net.util.UrlResourceLoader;
import timber.log.Timber;

/**
 * Helpers for download URLs: the scheme checks and the parts of a data: URI.
 */
public class UriUtil {

    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isDataUri(String url) {
        return url != null && url.regionMatches(true, 0, "data:", 0, 5);
    }

    /**
     * The MIME type declared in a data: URI ("data:image/png;base64,..." gives "image/png"); a data:
     * URI without one is text/plain as RFC 2397 says. Null for other URLs.
     */
    public static String getMimeType(String url) {
        if (!isDataUri(url)) {
            return null;
        }
        int comma = url.indexOf(',');
        String header = comma < 0 ? url.substring(5) : url.substring(5, comma);
        int semicolon = header.indexOf(';');
        String type = (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
        return type.isEmpty() ? "text/plain" : type.toLowerCase(Locale.ROOT);
    }

    /**
     * A file name for a data: URI, from its declared type; null for other URLs.
     */
    public static String resolve(String url) {
        if (!isDataUri(url)) {
            return null;
        }
        return createFileName(getMimeType(url), null);
    }

    /**
     * name (or "download" when null) plus the extension of the MIME type, if one is known.
     */
    public static String createFileName(String mimeType, String name) {
        String base = name == null || name.isEmpty() ? "download" : name;
        String extension = MimeTypes.getExtensionFromMimeType(mimeType);
        return extension == null ? base : base + "." + extension;
    }

    /**
     * The number of bytes a data: URI decodes to.
     */
    public static long getDataLength(String url) {
        return UrlResourceLoader.decodeDataUriBytes(url).length;
    }

    /**
     * Writes the decoded bytes of a data: URI from the start of the output; false when there is
     * nothing to write or the write fails.
     */
    public static boolean writeDataUri(String url, SeekableOutput output) {
        byte[] data = UrlResourceLoader.decodeDataUriBytes(url);
        if (data.length == 0) {
            return false;
        }
        try {
            output.setLength(0);
            output.seek(0);
            output.write(data, 0, data.length);
            output.flushAndSync();
            return true;
        } catch (IOException e) {
            Timber.w(e);
            return false;
        }
    }
}
