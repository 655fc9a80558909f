/*
 * Exports one UTF-8 JSON object to "data-for-older-versions.txt". It is built by
 * BackupUtils.buildExportMap from the injected stores and legacyMode, passed in constructor order.
 * restore does nothing, so this section only ever produces a file.
 */
package app.backup2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.backup.BackupUtils;
import app.bookmark.BookmarkStore;
import app.config.AppConstants;
import app.filter.FilterEngine;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.script.store.ExtendedScriptStore;
import app.site.config.store.SiteRepository;
import timber.log.Timber;

import org.json.JSONObject;

public class OlderVersionsBackup implements BackupHandler {

    public final ReaderSettings dataStore;
    public final HistoryStore options;
    public final SiteRepository settingsStore;
    public final FilterEngine preferences;
    public final ExtendedScriptStore favorites;
    public final BookmarkStore bookmarks;
    /**
     * Forwarded unchanged to buildExportMap and not read anywhere else in this class.
     */
    public final boolean legacyMode;

    public OlderVersionsBackup(
            ReaderSettings dataStore,
            HistoryStore options,
            SiteRepository settingsStore,
            FilterEngine preferences,
            ExtendedScriptStore favorites,
            BookmarkStore bookmarks,
            boolean legacyMode) {
        this.dataStore = dataStore;
        this.options = options;
        this.settingsStore = settingsStore;
        this.preferences = preferences;
        this.favorites = favorites;
        this.bookmarks = bookmarks;
        this.legacyMode = legacyMode;
    }

    @Override
    public List<ExportedFile> export(FileSource fileSource) {
        File filename = fileSource.resolve("data-for-older-versions.txt");
        // A source that cannot map the path yields an empty list.
        if (filename == null) return Collections.emptyList();

        List<ExportedFile> out = new ArrayList<>();

        // An explicit UTF-8 writer fixes the output encoding regardless of the platform default.
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(filename),
                        AppConstants.utf8Charset));) {
            Map<String, String> dataMap = BackupUtils.buildExportMap(
                    dataStore, options, settingsStore, preferences, favorites, bookmarks, legacyMode);
            // Each map entry becomes a top-level string property of the written object.
            JSONObject data = new JSONObject(dataMap);
            bw.write(data.toString());
            bw.flush();

            out.add(new ExportedFile(filename));
        } catch (Exception e) {
            Timber.w(e);
        }
        return out;
    }

    @Override
    public void restore(FileSource fileSource, int replaceMode) {
        // not supported
    }
}
