package app.download.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * File extension and MIME type lookups over the platform's {@link MimeTypeMap}.
 */
public class MimeTypes {

    /**
     * The MIME type of a file extension (without the dot, any case), or defaultType when unknown.
     */
    public static String getMimeTypeFromExtension(String extension, String defaultType) {
        if (extension == null || extension.isEmpty()) {
            return defaultType;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? defaultType : type;
    }

    /**
     * The usual extension (without the dot) of a MIME type, or null when unknown.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.ROOT));
    }

    public static boolean isKnownExtension(String extension) {
        return extension != null && !extension.isEmpty()
                && MimeTypeMap.getSingleton().hasExtension(extension.toLowerCase(Locale.ROOT));
    }
}
