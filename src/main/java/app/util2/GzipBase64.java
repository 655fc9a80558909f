/*
 * Converts text to and from a gzip-compressed, Base64-encoded string. compress and decompress are
 * used as a pair, but decompress rebuilds the text line by line, so line breaks come back as "\n"
 * and leading and trailing whitespace is dropped.
 */
package app.util2;

import android.util.Base64;

import app.net.util.UrlResourceLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.config.AppConstants;

public class GzipBase64 {

    public static String compress(String str) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(str.getBytes());
        // Closing the gzip stream writes its trailer into the byte buffer, so it must happen
        // before toByteArray reads the buffer.
        UrlResourceLoader.closeQuietly(gzipOutputStream);
        // Base64
        byte[] compressedByteArray = byteArrayOutputStream.toByteArray();
        byte[] encodedByteArray = Base64.encode(compressedByteArray, Base64.DEFAULT);

        // Base64.DEFAULT inserts line breaks, including a trailing newline, and trim removes that
        // trailing one.
        return new String(encodedByteArray, AppConstants.utf8Charset).trim();
    }

    public static String decompress(String str) throws IOException {
        byte[] decodedByteArray = Base64.decode(str, Base64.DEFAULT);
        GZIPInputStream gzipInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(decodedByteArray));
            inputStreamReader = new InputStreamReader(gzipInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is re-terminated with "\n", so "\r\n" input comes back as "\n". The
                // final newline is removed by the trim below.
                stringBuilder.append(line).append("\n");
            }
            return stringBuilder.toString().trim();
        } finally {
            UrlResourceLoader.closeQuietly(gzipInputStream);
            UrlResourceLoader.closeQuietly(inputStreamReader);
            UrlResourceLoader.closeQuietly(bufferedReader);
        }
    }

}
