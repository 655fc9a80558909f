/*
 * Fetches suggestions from Bing's callback-style endpoint and cuts the "Suggests" JSON array out
 * of the reply by string search instead of parsing the whole body. It returns the "Txt" value of
 * each element object. The result list is declared outside the try, so a parse failure midway
 * still returns the suggestions already collected.
 */
package app.search.suggest;

import java.util.ArrayList;
import java.util.List;

import app.search.suggestion.SearchSuggestion;
import app.search.suggestion.SuggestionUtils;
import app.util2.StringCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class BingSuggestionProvider implements SuggestionSource {
    /** The endpoint's scheme and host; a test points it at this machine. */
    public static String host = "https://api.bing.com";

    public BingSuggestionProvider() {
    }

    @Override
    public List<SearchSuggestion> search(String query, int limit) {
        if (limit <= 0 || query == null || query.length() == 0)
            return null;

        String url = host + "/qsonhs.aspx?type=cb&cb=s&q=" + StringCodec.urlEncode(query);
        String res = SuggestionUtils.downloadPage(url, "UTF-8");
        if (res == null || res.length() < 20)
            return null;

        // The marker ,"Suggests":[ is 13 characters long, so index1 + 12 is its opening bracket
        // and index1 + 13 the first character inside the array. The end marker is sought only from
        // there, and an end found right at that spot (an empty array) is rejected.
        int index1 = res.indexOf(",\"Suggests\":[");
        int index2 = index1 < 0 ? -1 : res.indexOf("]}]}}", index1 + 13);
        if (index1 < 0 || index2 <= index1 + 13)
            return null;

        // Keeps the array from its opening bracket through the first ] of the end marker.
        String json = res.substring(index1 + 12, index2 + 1);
        List<SearchSuggestion> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            final int size = Math.min(array.length(), limit);
            for (int i = 0; i < size; ++i) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null)
                    continue;

                String s = obj.optString("Txt");
                if (s != null && !s.isEmpty())
                    result.add(SearchSuggestion.createForQuery(s));
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return result.size() > 0 ? result : null;
    }
}
