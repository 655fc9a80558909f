/*
 * Exports and restores favorites under the "favorite" key as Base64 text of newline-separated JSON
 * lines holding title, url and order. Export reads the sorted list from the history store returned
 * by AppComponent2. Import parses lines with parseFavorite and passes the results through
 * updateAll to the store given to the constructor.
 */
package app.backup;

import android.text.TextUtils;
import android.util.Base64;

import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.history.HistoryStore;
import app.util2.StringUtils;

import static app.config.AppConstants.utf8Charset;
import static app.config.AppConstants.utf8Name;

import inject.AppComponent2;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

/**
 * Exportable favorites
 */
public class FavoriteBackup implements BackupItem {
    public final HistoryStore historyStore;

    public FavoriteBackup(HistoryStore historyStore) {
        this.historyStore = historyStore;
    }

    @Override
    public String export() {
        StringBuilder outText = new StringBuilder();
        HistoryStore historyStore = AppComponent2.getHistoryStore();

        try {
            List<HistoryItem> favorites = historyStore.getAllSorted();
            // The single JSONObject is refilled for each favorite, so each appended line reflects
            // only the current entry.
            JSONObject json = new JSONObject();
            for (HistoryItem b : favorites) {
                json.put("title", b.getTitle());
                json.put("url", b.getUrl());
                json.put("order", b.getOrder());
                outText.append(json);
                outText.append("\n");
            }
            String result = outText.toString().trim();
            result = new String(Base64.encode(result.getBytes(utf8Charset), Base64.DEFAULT), utf8Charset);
            return result;
        } catch (Exception e) {
            Timber.e(e);
        }

        return "";
    }

    @Override
    public boolean importData(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            String str = new String(Base64.decode(text, Base64.DEFAULT), utf8Name);
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            List<HistoryItem> list = new ArrayList<>();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(str.getBytes(utf8Charset));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, utf8Charset));
            String line;
            // Reading ends at the end of input or at the first blank line.
            while (!TextUtils.isEmpty(line = bufferedReader.readLine())) {
                HistoryItem bookmark = parseFavorite(line);
                if (bookmark != null) {
                    list.add(bookmark);
                }
            }
            bufferedReader.close();
            // updateAll is called even when no line parsed, and the method still reports success.
            historyStore.updateAll(list);
            // The sans-serif option flag is set after the store update.
            OptionFlags.getInstance().setSansSerif(true);
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * All three fields are required. A missing title, url or order, a non-integer order, or
     * malformed JSON is logged and the line is dropped as null. A null or empty line also gives
     * null.
     */
    public final HistoryItem parseFavorite(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(line);
            HistoryItem bookmark = new HistoryItem();
            bookmark.setTitle(json.getString("title"));
            bookmark.setUrl(json.getString("url"));
            bookmark.setOrder(json.getInt("order"));
            return bookmark;
        } catch (Exception e) {
            Timber.w(e);
        }
        return null;
    }

    @Override
    public String getKey() {
        return "favorite";
    }
}
