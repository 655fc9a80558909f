/*
 * Exports and restores bookmarks under the "bookmark" key as Base64 text of newline-separated JSON
 * objects, one per bookmark. Export merges the store's folders and items into HistoryItem records
 * through BookmarkIo. Import parses each line with parseBookmark and fills in missing timestamps.
 * It then splits the records back into folders and items with BookmarkIo and replaces the store's
 * contents.
 */
package app.backup;

import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Pair;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.bookmark.BookmarkStore;
import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.util2.BookmarkIo;
import app.util2.StringUtils;

import static app.config.AppConstants.utf8Charset;
import static app.config.AppConstants.utf8Name;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

/**
 * Exportable bookmarks
 */
public class BookmarkBackup implements BackupItem {
    public final BookmarkStore bookmarkStore;

    public BookmarkBackup(BookmarkStore bookmarkStore) {
        this.bookmarkStore = bookmarkStore;
    }

    @Override
    public String export() {
        StringBuilder result = new StringBuilder();

        try {
            Pair<List<BookmarkFolder>, List<BookmarkItem>> data = Pair.create(
                    bookmarkStore.getAllFolders(), bookmarkStore.getAllItems()
            );
            List<HistoryItem> bookmarks = BookmarkIo.toHistoryItems(data);
            // An empty store exports as an empty string rather than encoded text.
            if (bookmarks.isEmpty()) {
                return "";
            }

            // One JSONObject is reused. Because all six keys are written again for each item, each
            // line holds only that item's values.
            JSONObject json = new JSONObject();
            for (HistoryItem item : bookmarks) {
                json.put("title", item.getTitle());
                json.put("url", item.getUrl());
                json.put("folder", item.getFolder());
                json.put("order", item.getOrder());
                json.put("updated_at", item.getUpdatedAt());
                json.put("created_at", item.getCreatedAt());
                result.append(json);
                result.append("\n");
            }

            String outText = result.toString().trim();
            outText = new String(Base64.encode(outText.getBytes(utf8Charset), Base64.DEFAULT), utf8Charset);
            return outText;
        } catch (Exception e) {
            Timber.w(e);
            return "";
        }
    }

    @Override
    public boolean importData(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            String str = new String(Base64.decode(text, Base64.DEFAULT), utf8Name);
            if (str.isEmpty()) {
                return false;
            }
            List<HistoryItem> list = new ArrayList<>();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(str.getBytes(utf8Charset));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, utf8Charset));
            String line;
            // Fallback timestamps are in seconds. They start 30 s before now and rise by one per
            // parsed line, so bookmarks that lack dates keep their file order: with now at 1000 s,
            // the first gets 970 and the second 971.
            long timestamp = System.currentTimeMillis() / 1000 - 30L;
            // Reading stops at the end of input or at the first blank line; any lines after a
            // blank line are ignored.
            while (!TextUtils.isEmpty(line = bufferedReader.readLine())) {
                HistoryItem item = parseBookmark(line);
                if (item != null) {
                    if (item.getCreatedAt() == 0L) {
                        item.setCreatedAt(timestamp);
                    }
                    if (item.getUpdatedAt() == 0L) {
                        item.setUpdatedAt(timestamp);
                    }
                    // Incremented for every parsed item, including items that carried their own
                    // timestamps.
                    timestamp += 1;
                    list.add(item);
                }
            }
            bufferedReader.close();
            // A backup with no usable line is reported as a failure and leaves the store
            // untouched.
            if (list.isEmpty()) {
                return false;
            }
            Pair<List<BookmarkFolder>, List<BookmarkItem>> pair = BookmarkIo.splitHistoryItems(list);
            // The store contents are replaced, not merged.
            bookmarkStore.replaceAll(pair);
            // The underlined option flag is set only after the store has been replaced.
            OptionFlags.getInstance().setUnderlined(true);
            return true;
        } catch (Exception e) {
            Timber.w(e);
            return false;
        }
    }

    /**
     * Parses one exported line. The url is required and must be non-empty. Title and folder
     * default to empty, order to 0 and both timestamps to 0, which importData then replaces.
     * Malformed JSON or a missing url is logged and yields null.
     */
    public final HistoryItem parseBookmark(String line) {
        try {
            JSONObject json = new JSONObject(line);
            HistoryItem item = new HistoryItem();
            item.setUrl(json.getString("url"));
            if (item.getUrl() == null || item.getUrl().isEmpty()) {
                return null;
            }
            item.setTitle(json.optString("title", ""));
            item.setFolder(json.optString("folder", ""));
            item.setOrder(json.optInt("order", 0));
            item.setUpdatedAt(json.optLong("updated_at", 0L));
            item.setCreatedAt(json.optLong("created_at", 0L));
            return item;
        } catch (Exception e) {
            Timber.w(e);
            return null;
        }
    }

    @Override
    public String getKey() {
        return "bookmark";
    }
}
