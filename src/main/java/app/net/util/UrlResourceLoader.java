/*
 * Downloads and reads resources: it saves a URL's body to a file, fetches a URL as text, decodes
 * data: URIs, reads local files and resolves relative URLs. When the first attempt fails, the
 * download and fetch helpers retry once with the URL returned by UrlHelper.instance.toJsDelivrUrl.
 * fetchText decodes the response body through BomDetectingReader. Failures are reported through
 * AppLog or printed stack traces and become false, null or empty results instead of exceptions.
 */
package app.net.util;

import android.util.Base64;
import android.util.Log;

import app.browser.url.UrlHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

public class UrlResourceLoader {
    public static final String TAG = "e.h.e.e.b";

    /**
     * Used in finally blocks so a failed close is logged as a warning instead of replacing the
     * method's result with an exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            // Nothing to close
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            AppLog.logWarning(TAG, ex.getMessage());
        }
    }

    /**
     * Returns true only after an HTTP 200 body has been copied completely; any other status or any
     * exception returns false. A partly written destination file is not deleted on failure.
     */
    public static boolean downloadToFile(String fileURL, File destination) {
        boolean isSuccess = false;
        HttpURLConnection httpConn = null;
        BufferedInputStream in = null;
        FileOutputStream out = null;

        if (fileURL == null || fileURL.isEmpty() || destination == null) {
            return false;
        }

        File parentDir = destination.getParentFile();

        // Missing parent directories are created before any request is made; if that fails, false
        // is returned with no network access.
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                return false;
            }
        }

        try
        {
            URL url = new URL(fileURL);
            httpConn = (HttpURLConnection) url.openConnection();

            httpConn.setRequestMethod("GET");
            // The connection attempt is limited to 10 seconds, and each wait for data to 30
            // seconds.
            httpConn.setConnectTimeout(10000);
            httpConn.setReadTimeout(30000);

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(httpConn.getInputStream());
                out = new FileOutputStream(destination);

                byte[] buffer = new byte[8192];
                int length;

                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }

                isSuccess = true;
            }
        } catch (MalformedURLException e) {
            AppLog.logDebug(TAG, Log.getStackTraceString(e));
        } catch (FileNotFoundException e) {
            AppLog.logDebug(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            AppLog.logDebug(TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            AppLog.logDebug(TAG, Log.getStackTraceString(e));
        } finally {
            // Runs on every path, including success: the connection is disconnected, then both
            // streams are closed while close errors are ignored.
            if (httpConn != null) {
                httpConn.disconnect();
            }

            closeQuietly(in);
            closeQuietly(out);
        }

        return isSuccess;
    }

    /**
     * Tries the given URL first, then the mapped fallback URL; the second attempt writes to the
     * same destination file.
     */
    public static boolean downloadWithFallback(String fileURL, File destination) {
        if (fileURL == null || fileURL.isEmpty() || destination == null) {
            return false;
        }

        // try original URL first
        if (downloadToFile(fileURL, destination)) {
            return true;
        }
        // if unavailable, try fallback url
        String fallbackUrl = UrlHelper.instance.toJsDelivrUrl(fileURL);

        // When no fallback mapping exists, the original URL is simply tried a second time.
        if (fallbackUrl == null) {
            return downloadToFile(fileURL, destination);
        }

        return downloadToFile(fallbackUrl, destination);
    }

    /**
     * An empty body counts as a failure, so an empty response also triggers the fallback. Unlike
     * downloadWithFallback, this returns null instead of retrying the original URL when no
     * fallback exists.
     */
    public static String fetchTextWithFallback(String fileURL) {
        // try original URL first
        String text = fetchText(fileURL);

        if (text != null && !text.isEmpty()) {
            return text;
        }
        // if unavailable, try fallback url
        String fallbackUrl = UrlHelper.instance.toJsDelivrUrl(fileURL);

        if (fallbackUrl != null) {
            return fetchText(fallbackUrl);
        }

        return null;
    }

    /**
     * Returns the whole body as text, or null on any failure. For a status of 400 or above,
     * HttpURLConnection.getInputStream throws IOException, and that path logs the error body
     * instead.
     */
    public static String fetchText(String fileURL) {
        HttpURLConnection httpConn = null;
        Reader in = null;
        StringBuilder out = new StringBuilder();
        int readChars = 0;
        final int bufferSize = 4096;
        char[] buffer = new char[bufferSize];

        try
        {
            URL url = new URL(fileURL);
            httpConn = (HttpURLConnection) url.openConnection();
            // Only a 5-second read timeout is set; connecting uses the connection's default
            // timeout.
            httpConn.setReadTimeout(5000);
            httpConn.setRequestMethod("GET");
            httpConn.setUseCaches(false);
            httpConn.connect();

            in = new BomDetectingReader(httpConn.getInputStream(), httpConn.getContentEncoding());

            // The charset comes from a byte order mark if present, else from the Content-Encoding
            // header value, else the platform default when that header is null; text is read 4096
            // chars at a time.
            while ((readChars = in.read(buffer, 0, bufferSize)) != -1) {
                if (readChars > 0) {
                    out.append(buffer, 0, readChars);
                }
            }

            // The finally block closes the reader again, and errors from either close are ignored.
            try {
                in.close();
            } catch (Exception e) { }

            return out.toString();
        } catch (MalformedURLException e) {
            AppLog.logDebug(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            AppLog.logDebug(TAG, Log.getStackTraceString(e));
            // The error body is decoded with the platform default charset unless it starts with a
            // byte order mark. It is only logged, so the method still returns null.
            try {
                InputStream errorIn = null;

                if (httpConn != null) {
                    errorIn = httpConn.getErrorStream();
                }

                if (errorIn != null) {
                    in = new BomDetectingReader(errorIn, null);
                    StringBuilder errorString = new StringBuilder();
                    readChars = 0;

                    while ((readChars = in.read(buffer, 0, bufferSize)) != -1) {
                        if (readChars > 0) {
                            errorString.append(buffer, 0, readChars);
                        }
                    }

                    in.close();
                    AppLog.logDebug(TAG, errorString.toString());
                }
            } catch (Exception ex) { }
        } catch (Exception e) {
            AppLog.logDebug(TAG, Log.getStackTraceString(e));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // Do Nothing
                }
            }

            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns an empty array unless the input starts with "data" (any case), is longer than five
     * characters and contains a comma. Everything after the first comma is URL-decoded, with '+'
     * first escaped to %2B so it stays literal instead of becoming a space. The result is
     * Base64-decoded when ";base64" appears before that comma. Example: "data:text/plain,a%20b"
     * yields the bytes of "a b". Any decoding failure also gives an empty array.
     */
    public static byte[] decodeDataUriBytes(String uri) {
        if (uri == null || uri.length() <= 5 || !"data".equals(uri.substring(0, 4).toLowerCase(Locale.ROOT))) {
            return new byte[0];
        }

        int commaIndex = uri.indexOf(',');
        boolean isBase64 = false;

        if (commaIndex >= 0) {
            isBase64 = uri.lastIndexOf(";base64", commaIndex) > 0;
        } else {
            return new byte[0];
        }

        try {
            String content = URLDecoder.decode(uri.substring(commaIndex + 1).replace("+", "%2B"), "UTF-8");

            return isBase64 ? Base64.decode(content.getBytes("UTF-8"), 0) : content.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Parses the same way as decodeDataUriBytes, but returns null instead of an empty array. A
     * Base64 payload is turned into text as UTF-8.
     */
    public static String decodeDataUriString(String uri) {
        if (uri == null || uri.length() <= 5 || !"data".equals(uri.substring(0, 4).toLowerCase(Locale.ROOT))) {
            return null;
        }

        int commaIndex = uri.indexOf(',');
        boolean isBase64 = false;

        if (commaIndex >= 0) {
            isBase64 = uri.lastIndexOf(";base64", commaIndex) > 0;
        } else {
            return null;
        }

        try {
            String content = URLDecoder.decode(uri.substring(commaIndex + 1).replace("+", "%2B"), "UTF-8");

            return isBase64 ? new String(Base64.decode(content.getBytes("UTF-8"), 0), "UTF-8") : content;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes with the platform default charset and rejoins lines with "\n", so "\r\n" endings
     * become "\n" and a file containing "a" gives "a\n". A read error returns the text gathered up
     * to that point.
     */
    public static String readFileText(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        BufferedReader reader;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(new FileReader(file));
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Returns null for a missing file but an empty array when reading fails.
     */
    public static byte[] readFileBytes(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        BufferedInputStream inputStream;
        final int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int readChars;

            while ((readChars = inputStream.read(buffer, 0, bufferSize)) != -1) {
                if (readChars > 0) {
                    output.write(buffer, 0, readChars);
                }
            }

            inputStream.close();

            return output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static String resolveUrl(String url, String baseUrl) {
        if (url.length() > 5 && "data:".equalsIgnoreCase(url.substring(0, 5))) {
            return url;
        }
        try {
            URL baseURL = baseUrl == null ? null : new URL(baseUrl);
            return new URL(baseURL, url).toURI().toString();
        } catch (Exception e) {
        }
        return null;
    }
}
