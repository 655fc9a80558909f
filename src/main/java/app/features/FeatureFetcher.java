/*
 * Fetches the remote feature toggle list, with a one-minute file cache in front of it.
 * fetchToggles sends the user id as JSON through postRequest and parses the reply with
 * FeatureToggleParser. On status 200 it writes the raw body to a "features" file in cacheDir and
 * stores the fetch time in prefs; on any other status it falls back to the cached file. The user
 * id is created once, kept in prefs under "uid", and held in cachedUserId. postRequest reports I/O
 * failures as status 10 with the exception message instead of throwing.
 */
package app.features;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import k.a.z.analytics.AnalyticsTracker;
import app.util2.AppChannels;
import app.util2.FileUtils2;
import app.net.util.UrlResourceLoader;
import app.flags.KeyValueStore;
import androidx.core.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class FeatureFetcher {
    public final String endpointUrl;
    public final String authorization;
    public final KeyValueStore prefs;
    public String cachedUserId;
    public final String cacheDir;

    public FeatureFetcher(String endpointUrl, String authorization, KeyValueStore prefs, String cacheDir) {
        this.endpointUrl = endpointUrl;
        this.authorization = authorization;
        this.prefs = prefs;
        this.cacheDir = cacheDir;
    }

    /**
     * Uses the cache file unless it is empty or more than 60000 ms have passed since the last
     * successful fetch; e.g. last fetch at t=1000 and a call at t=62000 refetches. A failed fetch
     * returns the cached list, possibly empty, and leaves the timestamp alone, so the next call
     * tries again.
     */
    public List<FeatureToggle> fetchToggles() {
        // 准备请求数据
        JSONObject requestData = new JSONObject();
        try {
            // getUserId may generate and persist a new id here as a side effect.
            requestData.put("userId", getUserId());
        } catch (JSONException e) {
            Timber.d(e);
        }

        // 准备缓存
        File cache = new File(cacheDir, "features");

        // 准备返回数据
        List<FeatureToggle> results = new ArrayList<>();
        // Parsed up front so the same list serves both the fresh case and the failure fallback;
        // null, empty or unparsable text gives an empty list through parseAll.
        List<FeatureToggle> cacheToggles = parseToggles(UrlResourceLoader.readFileText(cache));

        // 判断缓存是否已过期
        if (cacheToggles.isEmpty() || System.currentTimeMillis() > getLastFetched() + 60000) {
            Pair<Integer, String> resp = postRequest(requestData);
            // 请求成功则写入缓存并更新时间戳，否则使用缓存
            if (resp.first == 200) {
                Timber.d("fetch done.");
                List<FeatureToggle> toggles = parseToggles(resp.second);
                results.addAll(toggles);
                // The raw body is cached rather than the parsed list, so the next read goes
                // through the same parser.
                FileUtils2.writeFileText(cache, resp.second);
                // Stamped only after a 200 reply; the 60000 ms window starts from this moment.
                setLastFetched(System.currentTimeMillis());
                AnalyticsTracker.getInstance().trackConfigFetch(true);
            } else {
                Timber.d("fetch response error, code: %d, message: %s", resp.first, resp.second);
                results.addAll(cacheToggles);
                AnalyticsTracker.getInstance().trackConfigFetch(false);
            }
        } else {
            results.addAll(cacheToggles);
        }
        return results;
    }

    /**
     * Epoch milliseconds of the last successful fetch; 0 when none has happened, which makes any
     * non-empty cache count as expired.
     */
    public final long getLastFetched() {
        return prefs.getLong("last_fetched", 0L);
    }

    /**
     * Returns the id stored under "uid". When it is absent or empty, a new one is built from a
     * random UUID with its dashes removed and upper-cased (32 hex characters), followed by
     * AppChannels.getChannelHash(), and then saved.
     */
    public final String getUserId() {
        if (this.cachedUserId != null && this.cachedUserId.isEmpty()) {
            return this.cachedUserId;
        }
        String uid = prefs.getString("uid", null);
        this.cachedUserId = uid;
        if (uid == null || uid.isEmpty()) {
            uid = UUID.randomUUID().toString()
                    .replace("-","").toUpperCase(Locale.ROOT)
                    + AppChannels.getChannelHash();
            this.cachedUserId = uid;
            prefs.putString2("uid", uid);
        }
        return uid;
    }

    public final List<FeatureToggle> parseToggles(String content) {
        return FeatureToggleParser.parseAll(content);
    }

    /**
     * Posts data as JSON, or as an empty object when data is null, and returns the pair (status,
     * body) with the body's lines joined without separators. This is blocking network I/O, so on
     * Android it must not run on the main thread. For a 4xx or 5xx reply
     * HttpURLConnection.getInputStream throws, so such replies come back as status 10 rather than
     * their real code.
     */
    public final Pair<Integer, String> postRequest(JSONObject data) {
        int responseCode;
        String responseBody;
        try {
            String jsonString = (data == null) ? "{}" : data.toString();

            // create uri and connection
            URL url = new URL(this.endpointUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", this.authorization);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36 Via/7.0.0");

            // write request
            DataOutputStream wr;
            try {
                wr = new DataOutputStream(conn.getOutputStream());
            } catch (IOException e) {
                Timber.d(e);
                // Failing to open the output stream is reported the same way as the other I/O
                // errors.
                return Pair.create(10, e.getMessage());
            }
            try {
                wr.writeBytes(jsonString);
                wr.flush();
            } catch (Throwable writeError) {
                // Closes the stream before rethrowing the write error and attaches any close
                // failure as suppressed, so the first error is kept.
                try {
                    wr.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }
                throw writeError;
            }
            wr.close();

            // get response
            responseCode = conn.getResponseCode();
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response;
                try {
                    response = new StringBuilder();

                    String line;
                    // readLine drops the line terminators, so a multi-line body is concatenated;
                    // this does no harm to JSON.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }

                    responseBody = response.toString();
                } catch (Throwable readError) {
                    try {
                        rd.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                    throw readError;
                }

                rd.close();
            } finally {
                // Runs whether reading succeeded or threw.
                conn.disconnect();
            }
        } catch (IOException e) {
            Timber.d(e);
            return Pair.create(10,e.getMessage());
        }

        return Pair.create(responseCode, responseBody);
    }

    public void setLastFetched(long lf1) {
        prefs.putLong2("last_fetched", lf1);
    }
}
