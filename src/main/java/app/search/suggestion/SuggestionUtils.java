/*
 * Static helpers for the providers. One joins several suggestion lists into one. The other fetches
 * a page with HTTP GET and returns its body as a single string, or null when nothing was received.
 */
package app.search.suggestion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import timber.log.Timber;

public class SuggestionUtils {

    @SafeVarargs
    public static List<SearchSuggestion> mergeSuggestions(List<SearchSuggestion>... results) {
        List<SearchSuggestion> merged = null;
        for (List<SearchSuggestion> source : results) {
            if (source == null || source.size() == 0) {
                continue;
            }
            if (merged == null) {
                merged = source;
            } else {
                merged.addAll(source);
            }
        }
        return merged;
    }

    public static String downloadPage(String url, String encoding) {
        StringBuilder builder = null;
        if (url != null && !url.isEmpty()) {
            if (encoding == null || encoding.isEmpty()) {
                encoding = "UTF-8";
            }
            HttpURLConnection connection = null;
            try {
                // A bad URL or failed connection is caught below and returns null. A failure while
                // reading returns whatever lines were already appended.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(3000);
                connection.connect();
                // Any status other than 200 leaves builder null, so the method returns null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    builder = new StringBuilder();
                    InputStreamReader inputstreamreader = new InputStreamReader(connection.getInputStream(), encoding);
                    BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
                    String line;
                    while ((line = bufferedreader.readLine()) != null) {
                        // Lines are trimmed and joined without separators, so "  a " and "b"
                        // become "ab".
                        builder.append(line.trim());
                    }
                    bufferedreader.close();
                    inputstreamreader.close();
                }
            } catch (InterruptedIOException e) {
                // interrupted requests are dropped without logging
            } catch (Exception e) {
                Timber.d(e);
            } finally {
                if (connection != null) {
                    // Disconnecting in finally releases the connection on success, on error and on
                    // a non-200 status alike.
                    connection.disconnect();
                }
            }
        }
        return builder != null ? builder.toString() : null;
    }

}
