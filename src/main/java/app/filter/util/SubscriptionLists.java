/*
 * Reads and writes the subscription list file, one JSON line per subscription, and supplies
 * default lists while no file exists yet. load drops unparsable lines and addresses already seen
 * (case ignored), keeping the first. save writes each subscription's serialize output in order.
 */
package app.filter.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.filter.model.Subscription;
import app.util2.FileUtils2;

/**
 * The subscription list file: one serialized Subscription a line.
 */
public class SubscriptionLists {

    /**
     * The subscriptions stored at path; while no list has been stored yet, the public lists
     * suggested for the locale, their files put beside path.
     */
    public static List<Subscription> load(String path, Locale locale) {
        List<Subscription> list = new ArrayList<>();
        File file = new File(path);
        // An existing file, even an empty one, is used as it is, so removing every subscription
        // does not bring the defaults back.
        if (file.exists()) {
            List<String> lines = FileUtils2.readLines(file);
            if (lines != null) {
                for (String line : lines) {
                    Subscription s = Subscription.parse(line);
                    if (s != null && !list.contains(s)) {
                        list.add(s);
                    }
                }
            }
            return list;
        }
        list.add(suggested(file, "EasyList", "https://easylist.to/easylist/easylist.txt"));
        // One extra list is added for Chinese or Russian; a null locale gets only the first.
        String language = locale == null ? "" : locale.getLanguage();
        if ("zh".equals(language)) {
            list.add(suggested(file, "EasyList China", "https://easylist-downloads.adblockplus.org/easylistchina.txt"));
        } else if ("ru".equals(language)) {
            list.add(suggested(file, "RuAdList", "https://easylist-downloads.adblockplus.org/ruadlist.txt"));
        }
        return list;
    }

    public static boolean save(String path, List<Subscription> subscriptions) {
        List<String> lines = new ArrayList<>();
        for (Subscription s : subscriptions) {
            lines.add(s.serialize());
        }
        return FileUtils2.writeLines(new File(path), lines);
    }

    public static Subscription suggested(File listFile, String title, String url) {
        Subscription s = new Subscription(url);
        s.setTitle(title);
        // The file name comes from the address hash in hex, beside the list file, so the same
        // address always maps to the same file.
        s.setFilePath(new File(listFile.getParentFile(), "sub_" + Integer.toHexString(url.hashCode()) + ".txt").getPath());
        return s;
    }
}
