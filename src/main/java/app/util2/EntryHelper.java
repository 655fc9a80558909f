package app.util2;

import android.content.Context;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;

import app.storage.sync.SearchEngine;
import inject.AppComponent2;

import timber.log.Timber;

/**
 * The built-in user agents (kv entries of type 1) that lead the user-agent lists. Their ids are 0
 * and below, which stored entries never use; id 0 is the WebView's own user agent, so its value is
 * null.
 */
public class EntryHelper {
    public static final int TYPE_USER_AGENT = 1;

    /**
     * Parallel to BUILTIN_AGENTS: the same index is the same entry, so both arrays must keep the
     * same length and order.
     */
    public static final int[] BUILTIN_IDS = {0, -1, -2, -3, -4};
    public static final String[] BUILTIN_AGENTS = {
            null,
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15"
    };

    public static boolean isReserved(int id) {
        // Also true for ids below -4, which no built-in entry has; labelFor gives null for those.
        return id <= 0;
    }

    /**
     * A user agent is one line: line breaks and runs of white space become one space, and the ends
     * are trimmed.
     */
    public static String normalizeKey(String text) {
        if (text == null) {
            return "";
        }
        // \s matches tabs, carriage returns and line feeds, so "a\r\n  b" becomes "a b".
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * A new, modifiable list of the built-in entries; callers append the stored ones.
     */
    public static List<SearchEngine> loadEntries(Context context) {
        List<SearchEngine> entries = new ArrayList<>();
        for (int i = 0; i < BUILTIN_IDS.length; i++) {
            // The WebView's agent is used only for the shown name; the entry itself keeps null as
            // its value.
            String agent = BUILTIN_AGENTS[i] != null ? BUILTIN_AGENTS[i] : getDefaultAgent(context);
            SearchEngine entry = SearchEngine.create(BUILTIN_IDS[i], platformOf(agent), BUILTIN_AGENTS[i]);
            entry.setType(TYPE_USER_AGENT);
            entry.setStatus(1);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The name shown for a user-agent id: a built-in one's, else the stored entry's; null when the
     * id is unknown.
     */
    public static String labelFor(Context context, int id) {
        if (isReserved(id)) {
            for (int i = 0; i < BUILTIN_IDS.length; i++) {
                if (BUILTIN_IDS[i] == id) {
                    String agent = BUILTIN_AGENTS[i] != null ? BUILTIN_AGENTS[i] : getDefaultAgent(context);
                    return platformOf(agent);
                }
            }
            return null;
        }
        // Ids above 0 are looked up among the stored entries.
        SearchEngine entry = AppComponent2.getHistoryStore().getSyncStore().getById(id);
        return entry == null ? null : entry.getName();
    }

    public static String getDefaultAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            Timber.w(e);
            // An empty agent gives an empty name through platformOf.
            return "";
        }
    }

    /**
     * The platform part of a user agent, the text inside its first parentheses ("Windows NT 10.0;
     * Win64; x64"); the whole string when it has none.
     */
    public static String platformOf(String agent) {
        if (agent == null) {
            return "";
        }
        int start = agent.indexOf('(');
        // The search for ')' starts after the '(', so a ')' before it is skipped. "Mozilla/5.0
        // (X11; Linux x86_64) ..." gives "X11; Linux x86_64", and an unclosed '(' gives the whole
        // string.
        int end = agent.indexOf(')', start + 1);
        return start >= 0 && end > start ? agent.substring(start + 1, end) : agent;
    }
}
