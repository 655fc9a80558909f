/*
 * Queries the 360 search suggestion endpoint for JSON. It reads the "word" field of each object in
 * the "result" array and wraps each non-empty one in a SearchSuggestion, up to limit.
 */
package app.search.suggest;

import java.util.ArrayList;
import java.util.List;

import app.search.suggestion.SearchSuggestion;
import app.search.suggestion.SuggestionUtils;
import app.util2.StringCodec;

import org.json.JSONArray;
import org.json.JSONObject;

public class So360SuggestionProvider implements SuggestionSource {
    /** The endpoint's scheme and host; a test points it at this machine. */
    public static String host = "https://sug.so.360.cn";

    public So360SuggestionProvider() {
    }

    @Override
    public List<SearchSuggestion> search(String query, int limit) {
        if (limit <= 0 || query == null || query.isEmpty())
            return null;

        String url = host + "/suggest?encodein=utf-8&encodeout=utf-8&format=json&word="
                + StringCodec.urlEncode(query);
        String res = SuggestionUtils.downloadPage(url, "UTF-8");
        // Replies under ten characters are treated as no suggestions.
        if (res == null || res.length() < 10)
            return null;

        List<SearchSuggestion> result = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(res);
            JSONArray array = obj.optJSONArray("result");
            // A reply without a non-empty "result" array returns the empty list here, not null as
            // the other no-result paths do.
            if (array == null || array.length() < 1)
                return result;

            final int size = Math.min(limit, array.length());
            for (int i = 0; i < size; ++i) {
                JSONObject item = array.optJSONObject(i);
                if (item == null)
                    continue;

                // optString gives an empty string for a missing key, so the isEmpty check also
                // drops objects that have no "word".
                String s = item.optString("word");
                if (!s.isEmpty()) {
                    result.add(SearchSuggestion.createForQuery(s));
                }
            }
        } catch (Exception e) {
            // After a parse error, the suggestions collected so far are still returned.
            e.printStackTrace();
        }
        return result.size() > 0 ? result : null;
    }
}
