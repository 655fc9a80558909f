/*
 * Fetches query suggestions from Baidu's suggestion endpoint as a JSONP reply. It strips the
 * callback wrapper, reads the "s" array of the JSON object inside, unescapes HTML entities in each
 * entry and wraps it in a SearchSuggestion. A missing, short or malformed reply, or an empty
 * result, gives null rather than an empty list.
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

public class BaiduSuggestionProvider implements SuggestionSource {
    /** The endpoint's scheme and host; a test points it at this machine. */
    public static String host = "https://suggestion.baidu.com";

    public BaiduSuggestionProvider() {
    }

    @Override
    public List<SearchSuggestion> search(String query, int limit) {
        if (limit <= 0 || query == null || query.length() == 0)
            return null;

        String charset = "GB2312";
        String url = host + "/su?wd="
                + StringCodec.urlEncode(query)
                + "&cb=" + "suggestion";
        String res = SuggestionUtils.downloadPage(url, charset);
        // A usable reply must start with the callback name sent in cb followed by an opening
        // brace; anything shorter or different means no suggestions.
        if (res == null || res.length() < 15 || !res.startsWith("suggestion({")) {
            return null;
        }

        int index2 = res.lastIndexOf(')');
        // Index 11 is just past "suggestion(", so the JSON starts at its brace. The cut ends
        // before the last closing parenthesis, or runs to the end if there is none. Example:
        // suggestion({"s":["a"]}) gives {"s":["a"]}.
        String json = res.substring(11, index2 > 0 ? index2 : res.length());
        try {
            JSONObject jobj = new JSONObject(json);
            JSONArray array = jobj.optJSONArray("s");
            if (array == null || array.length() == 0)
                return null;

            List<SearchSuggestion> result = new ArrayList<>();
            // At most limit entries are read; empty ones are skipped, so the list can be shorter
            // than limit.
            final int size = Math.min(array.length(), limit);
            for (int i = 0; i < size; ++i) {
                String s = unescape(array.optString(i));
                if (s != null && !s.isEmpty())
                    result.add(SearchSuggestion.createForQuery(s));
            }
            return result.size() > 0 ? result : null;
        } catch (Exception e) {
            Timber.d(e);
        }
        return null;
    }

    /**
     * Replaces six entity forms with their characters, with &amp; first. Null or empty input
     * returns null, which search skips. Example: "a &amp; b" becomes "a & b".
     */
    public final String unescape(String text) {
        if (text == null || text.isEmpty())
            return null;

        return text.replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'");
    }
}
