/*
 * Helpers for naming and setting up downloads. guessFileName takes a name from Content-Disposition
 * via parseContentDisposition, else from the last URL segment, else a default, then adjusts the
 * extension with MimeTypes. parseContentRangeLength reads a length from a Content-Range header,
 * and parseLongSafely turns bad numbers into -1.
 */
package app.download.util;

import timber.log.Timber;

import app.core.download.net.SslSocketFactories;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import javax.net.ssl.HttpsURLConnection;

public class DownloadUtils {

    public static final String TAG = "b";

    /**
     * Decodes %XX escapes and '+' as UTF-8, so "a%20b" gives "a b". Null, empty or undecodable
     * input comes back unchanged.
     */
    public static String decodeSafely(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        } else {
            try {
                return URLDecoder.decode(input, "UTF-8");
            }catch (Exception e){
                return input;
            }
        }
    }

    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        Timber.tag("DownloadUtils").d("guess file name: " + url +
                ", content disposition: " + contentDisposition +
                ", mime type: " + mimeType);

        String filename = null;
        // source records where the name came from: 1 for the header, 2 for the URL, 3 for the
        // default. Only a header name keeps its extension unconditionally.
        int source = 0;

        if(contentDisposition != null) {
            filename = parseContentDisposition(contentDisposition);
            source = 1;
        }

        if (filename == null && url != null) {
            int paramsTail = url.indexOf('?');
            if (paramsTail > 0){
                url = url.substring(0, paramsTail);
            }

            if (!url.endsWith("/")){
                int fileNameBegin = url.lastIndexOf('/') + 1;
                if (fileNameBegin > 0) {
                    filename = url.substring(fileNameBegin);
                }

                source = 2;
            }
        }

        if(filename != null) {
            if (filename.contains("%")) {
                filename = decodeSafely(filename);
            }

            // This runs after decoding, so an encoded separator is replaced too, e.g. "a/b"
            // becomes "a_b".
            filename = filename.replace(File.separatorChar, '_');
        }

        if(filename == null) {
            filename = "downloadfile";
            source = 3;
        }

        String ext = null;

        {
            int lastDotIndex = filename.lastIndexOf('.');

            // With no dot, the extension comes from the MIME type: a MimeTypes result gets a
            // leading dot, an unknown image/ type gets ".png", and ".bin" or no match leaves the
            // name bare.
            if (lastDotIndex < 0) {
                if (mimeType != null) {
                    ext = MimeTypes.getExtensionFromMimeType(mimeType);

                    if (ext == null) {
                        if (mimeType.startsWith("image/")) {
                            ext = ".png";
                        }
                    } else {
                        ext = '.' + ext;
                    }
                }

                if (ext == null || ".bin".equalsIgnoreCase(ext)) {
                    ext = "";
                }
            } else {
                ext = filename.substring(lastDotIndex);
                filename = filename.substring(0, lastDotIndex);

                // A URL or default name whose extension MimeTypes does not know takes the MIME
                // type's extension instead, unless that is missing, "bin" or the same word. For
                // example, if "xyz" is unknown and the MIME type maps to "txt", "data.xyz" becomes
                // "data.txt".
                if (source != 1 && !MimeTypes.isKnownExtension(ext.substring(1)) && mimeType != null) {
                    String oldExt = ext;

                    ext = MimeTypes.getExtensionFromMimeType(mimeType);

                    if (ext == null || "bin".equalsIgnoreCase(ext) || ext.equalsIgnoreCase(oldExt.substring(1))) {
                        ext = oldExt;
                    } else {
                        ext = '.' + ext;
                    }
                }
            }
        }

        return filename + ext;
    }

    public static void configureSsl(HttpURLConnection connection){
        // Non-HTTPS connections are left untouched. A failure is logged under TAG, and the
        // connection keeps its default factory.
        if (connection instanceof HttpsURLConnection){
            HttpsURLConnection sslCon = (HttpsURLConnection) connection;
            try {
                sslCon.setSSLSocketFactory(SslSocketFactories.getSocketFactory());
            }catch (Exception e){
                Timber.tag(TAG).e(e, e.getMessage());
            }
        }
    }

    public static boolean isHtmlContent(String mimeType, String fileExt) {
        // fileExt is compared without a dot and case-sensitively, so "html" matches but ".html"
        // and "HTML" do not.
        return "text/html".equals(mimeType) || "html".equals(fileExt) || "htm".equals(fileExt);
    }

    public static String parseContentDisposition(String contentDisposition) {
        if (contentDisposition == null || contentDisposition.isEmpty()){
            return  null;
        }

        // The extended filename*= parameter is preferred; otherwise the first "filename"
        // occurrence is used.
        int substrStart = contentDisposition.indexOf("filename*=");
        if (substrStart < 0) {
            substrStart = contentDisposition.indexOf("filename");
            if (substrStart < 0) {
                return  null;
            }
        }

        String filenameParameter = contentDisposition.substring(substrStart);

        // Cutting at the last ';' until none is left keeps only this parameter, e.g.
        // filename="a.txt"; size=3 becomes filename="a.txt".
        int nextParameterDelimiter = filenameParameter.lastIndexOf(';');
        while (nextParameterDelimiter > 0 ){
            filenameParameter = filenameParameter.substring(0, nextParameterDelimiter).trim();

            nextParameterDelimiter = filenameParameter.lastIndexOf(';');
        }

        int assignChar = filenameParameter.indexOf('=');
        if (assignChar > 0){
            filenameParameter = filenameParameter.substring(assignChar + 1).trim();

            // A charset prefix is dropped, so UTF-8''na%20me.txt becomes na%20me.txt, which later
            // decodes to "na me.txt".
            int encodingClosingIndex = filenameParameter.indexOf("''");
            if (encodingClosingIndex > 0){
                filenameParameter = filenameParameter.substring(encodingClosingIndex + 2).trim();
            }

            int mimeClosingIndex = filenameParameter.indexOf("' '");
            if (mimeClosingIndex > 0){
                filenameParameter = filenameParameter.substring(mimeClosingIndex + 3).trim();
            }
        }

        if (filenameParameter.isEmpty()) {
            return null;
        }

        // trim quotes
        if (filenameParameter.charAt(0) == '"' || filenameParameter.charAt(0) == '\''){
            filenameParameter = filenameParameter.substring(1);
        }

        // Every trailing quote is cut, while only one leading quote was removed above.
        int length = filenameParameter.length();
        while (length > 0 && (filenameParameter.charAt(length - 1) == '"' || filenameParameter.charAt(length - 1) == '\'')){
            length -- ;
        }
        filenameParameter = filenameParameter.substring(0, length);

        if (filenameParameter.isEmpty()){
            return null;
        }

        if (filenameParameter.indexOf('%') > 0){
            filenameParameter = decodeSafely(filenameParameter);
        }

        return filenameParameter;
    }

    public static long parseContentRangeLength(String contentRange) {
        if (contentRange == null || contentRange.isEmpty()){
            return -1;
        }

        long bytes = -1;

        // The six-character prefix "bytes " is skipped, leaving for example "0-499/1234".
        String range = contentRange.substring(6);
        int index = range.indexOf('/');
        int rangeSeparator = range.indexOf('-');

        // A known total after '/' wins, so "0-499/1234" returns 1234.
        if (index > 0) {
            String size = range.substring(index + 1);
            if (!"*".equals(size)) {
                return parseLongSafely(size);
            }
        }
        if (!"*".startsWith(range) && rangeSeparator > 0) {
            String from = range.substring(0, rangeSeparator);
            String to = index > 0 ? range.substring(rangeSeparator + 1, index) : range.substring(rangeSeparator + 1);
            long end = parseLongSafely(to);
            bytes = end - parseLongSafely(from) + 1;
            bytes = (bytes >= 0) ? bytes : -1;
        }

        return bytes;
    }

    /**
     * Any input Long.parseLong rejects, including null, becomes -1.
     */
    public static long parseLongSafely(String strLong){
        try {
            return Long.parseLong(strLong);
        }catch (NumberFormatException e){
            return -1;
        }
    }
}
