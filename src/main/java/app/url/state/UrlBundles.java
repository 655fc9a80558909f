/*
 * Converts a list of UrlEntry to and from a Bundle holding parallel "urls" and "wheres" arrays,
 * one slot per entry.
 */
package app.url.state;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UrlBundles {
    public static List<UrlEntry> fromBundle(Bundle bundle) {
        // A missing bundle or key gives null, not an empty list.
        if (bundle == null || !bundle.containsKey("urls")) {
            return null;
        }

        String[] urls = bundle.getStringArray("urls");
        int[] wheres = bundle.getIntArray("wheres");

        List<UrlEntry> entries = new ArrayList<>();

        for (int i = 0; i < urls.length; i++) {
            String url = urls[i];

            // Empty URLs are skipped, so list indices can differ from array indices.
            if (url.isEmpty()) continue;

            // A missing where defaults to 2: three URLs with two wheres give the third entry 2.
            int where = i < wheres.length ? wheres[i] : 2;

            entries.add(new UrlEntry(url, where));
        }

        return entries;
    }

    public static Bundle toBundle(List<UrlEntry> entries) {
        // An empty list gives null, which fromBundle turns back into null.
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        Bundle bundle = new Bundle();
        int size = entries.size();

        String[] urls = new String[size];
        int[] wheres = new int[size];

        for (int i = 0; i < size; i++) {
            UrlEntry entry = entries.get(i);
            urls[i] = entry.getUrl();
            wheres[i] = entry.getWhere();
        }

        bundle.putStringArray("urls", urls);
        bundle.putIntArray("wheres", wheres);
        return bundle;
    }
}
