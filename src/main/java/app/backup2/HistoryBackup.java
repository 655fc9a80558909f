/*
 * Writes browsing history to "history.txt", one JSON object per line holding title, url and
 * updated_at, and reads it back into the history store. Restore skips blank, unparsable and
 * url-less lines one at a time instead of failing the whole file. Only replaceMode 1 clears the
 * history first; every other value appends with insertAll.
 */
package app.backup2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.history.HistoryStore;
import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryBackup implements BackupHandler {

    public final HistoryStore historyStore;

    public HistoryBackup(HistoryStore historyStore) {
        this.historyStore = historyStore;
    }

    @Override
    public List<ExportedFile> export(FileSource fileSource) {
        File filename = fileSource.resolve("history.txt");
        if (filename == null) return Collections.emptyList();

        List<HistoryItem> items = historyStore.getAll();
        // Empty history produces no file at all.
        if (items.isEmpty()) return Collections.emptyList();

        List<ExportedFile> out = new ArrayList<>();

        try (BufferedWriter textWriter =
                     new BufferedWriter(new FileWriter(filename))) {
            for (HistoryItem item : items) {
                JSONObject b = new JSONObject();
                b.put("title", item.getTitle());
                b.put("url", item.getUrl());
                b.put("updated_at", item.getUpdatedAt());
                textWriter.write(b.toString());
                textWriter.newLine();
            }
            textWriter.flush();
            // Reported only when every item was written without an IOException or JSONException.
            out.add(new ExportedFile(filename));
        } catch (IOException | JSONException e) {
            Timber.w(e);
        }

        return out;
    }

    @Override
    public void restore(FileSource fileSource, int replaceMode) {
        File filename = fileSource.resolve("history.txt");
        if (filename == null || !filename.isFile()) return;

        List<HistoryItem> list = new ArrayList<>();

        try (BufferedReader textReader =
                     new BufferedReader(new FileReader(filename))) {
            for ( ; ; ) {
                String line = textReader.readLine();
                if (line == null) break;
                if (line.isEmpty()) continue;
                // The per-line try means a bad line is logged and skipped while the remaining
                // lines still load.
                try {
                    JSONObject b = new JSONObject(line);
                    HistoryItem item = new HistoryItem();
                    item.setTitle(b.getString("title"));
                    item.setUrl(b.getString("url"));
                    // updated_at falls back to 0 when absent, while a missing title or url makes
                    // the line fail to parse.
                    item.setUpdatedAt(b.optLong("updated_at", 0));

                    // skip items without url
                    if (item.getUrl() == null || item.getUrl().isEmpty()) {
                        continue;
                    }

                    // add item to list
                    list.add(item);
                } catch (JSONException e) {
                    Timber.w(e, "Failed to parse line: %s", line);
                }
            }

            if (!list.isEmpty()) {
                // Mode 2 gets no count comparison here and simply appends, like any value other
                // than 1.
                if (replaceMode == 1) {
                    // Replace mode -> empty all items before inserting new ones
                    historyStore.deleteAllHistory();
                }

                // insert all items
                historyStore.insertAll(list);
            }

            // Set after any read without an IOException, even when no valid lines were found.
            OptionFlags.getInstance().setSansSerif(true);
        } catch (IOException e) {
            Timber.w(e);
        }
    }
}
