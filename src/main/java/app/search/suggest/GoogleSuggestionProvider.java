/*
 * Gets suggestions from Google's completion endpoint in toolbar output. The code treats the reply
 * as text and scans it for <suggestion data="..."/> tags rather than parsing it as XML. Each
 * attribute value is decoded from HTML to plain text before it becomes a SearchSuggestion. The hl
 * parameter comes from the device locale through localeCode.
 */
package app.search.suggest;

import android.os.Build;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import app.search.suggestion.SearchSuggestion;
import app.search.suggestion.SuggestionUtils;
import app.util2.DateUtils2;
import app.util2.StringCodec;

public class GoogleSuggestionProvider implements SuggestionSource {
    /** The endpoint's scheme and host; a test points it at this machine. */
    public static String host = "https://clients1.google.com";

    public GoogleSuggestionProvider() {
    }

    @Override
    public List<SearchSuggestion> search(String query, int limit) {
        if (limit <= 0 || query == null || query.isEmpty())
            return null;

        String url = host + "/complete/search?hl="
                + localeCode(DateUtils2.getLocale())
                + "&output=toolbar&q=" + StringCodec.urlEncode(query);
        String res = SuggestionUtils.downloadPage(url, "UTF-8");
        // TAG_LEN is the length of the opening <suggestion data=" text, so pos + TAG_LEN is the
        // first character of the value.
        final int TAG_LEN = 18;
        if (res == null || res.length() < TAG_LEN + 2)
            return null;

        List<SearchSuggestion> result = new ArrayList<>();
        int position = 0;
        int count = 0;
        do {
            String tag = "<suggestion data=\"";
            int pos = res.indexOf(tag, position);
            if (pos < 0)
                break;

            int end = res.indexOf("\"/>", pos + TAG_LEN);
            if (end < 0)
                break;

            // An empty value, with the closing quote right after the tag, is skipped and not
            // counted toward limit.
            if (end > pos + TAG_LEN) {
                String line = res.substring(pos + TAG_LEN, end);
                // Html.fromHtml turns entities such as &amp; into characters; the overload that
                // takes flags is used from API 24 on.
                String s = ((Build.VERSION.SDK_INT >= 24
                        ? Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(line)
                ).toString());
                result.add(SearchSuggestion.createForQuery(s));
                count += 1;
            }
            // Resuming the search just past the tag start stops the same tag from matching again.
            position = pos + TAG_LEN;
        } while (position >= 0 && position < res.length() && count < limit);
        return result.size() > 0 ? result : null;
    }

    /**
     * Maps a locale string to the hl value. A locale whose language is zh and which ends in TW or
     * HK gives zh-hant, and other zh locales give zh. Anything else gives the language code from
     * DateUtils2.getLanguage.
     */
    public final String localeCode(String locale) {
        String code = DateUtils2.getLanguage(locale);
        if ("zh".equals(code)) {
            if (locale.endsWith("TW") || locale.endsWith("HK"))
                return "zh-hant";
            return "zh";
        }
        return code;
    }
}
