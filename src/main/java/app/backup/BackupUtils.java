/*
 * Builds and restores the whole backup as a map from each item's key to its text. Export creates a
 * fixed list of BackupItem wrappers over the stores, asks each for its text and passes it through
 * encodeParam. Import parses one JSON object and offers each key's value to the matching item's
 * importData. The fullExport flag caps ad rules, blanks the script entry, leaves out favorites, kv
 * data and the JSON settings section, and URL-encodes every value.
 */
package app.backup;

import app.bookmark.BookmarkStore;
import app.filter.FilterEngine;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.script.store.ExtendedScriptStore;
import app.site.config.store.SiteRepository;

import static app.config.AppConstants.utf8Name;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * Backup and restore utils
 */
public class BackupUtils {
    /**
     * Export settings, bookmarks data
     *
     * @return backup items
     */
    public static Map<String, String> buildExportMap(
            ReaderSettings settings,
            HistoryStore historyStore,
            SiteRepository siteRepository,
            FilterEngine filterEngine,
            ExtendedScriptStore scriptStore,
            BookmarkStore bookmarkStore,
            boolean fullExport
    ) {
        List<BackupItem> backupItems = new ArrayList<>();
        // 1024 * 30 = 30720 caps the rules in a full export; -1 is passed otherwise.
        int rulesLimit = fullExport ? (1024 * 30) : -1;
        backupItems.add(new AdRulesBackup(filterEngine, rulesLimit));
        backupItems.add(new BookmarkBackup(bookmarkStore));
        backupItems.add(new SettingsBackup(settings, fullExport));

        // With fullExport true, ScriptBackup.export returns an empty string, so the "other" key is
        // present but empty.
        backupItems.add(new ScriptBackup(scriptStore, fullExport));

        if (!fullExport) {
            backupItems.add(new FavoriteBackup(historyStore));
            backupItems.add(new KvDataBackup(historyStore, settings));
            backupItems.add(new JsonSettingsSection(siteRepository));
        }

        HashMap<String, String> result = new HashMap<>();
        for (BackupItem backupItem : backupItems) {
            // Items without a key are skipped; if two items shared a key, only the later one's
            // text would remain.
            if (backupItem.getKey() == null) continue;

            result.put(
                    backupItem.getKey(),
                    encodeParam(backupItem.export(), fullExport)
            );
        }
        return result;
    }

    /**
     * Import backup data
     *
     * @param json backup data
     */
    public static boolean importAll(
            ReaderSettings readerSettings,
            HistoryStore historyStore,
            SiteRepository siteRepository,
            FilterEngine filterEngine,
            ExtendedScriptStore scriptStore,
            BookmarkStore bookmarkStore,
            String json
    ) {
        if (json == null || json.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            Timber.w(e);
        }
        // Malformed JSON is logged and ends the import with false before any item is touched.
        if (jsonObject == null) {
            return false;
        }

        List<BackupItem> backupItems = new ArrayList<>();
        backupItems.add(new AdRulesBackup(filterEngine, -1));
        backupItems.add(new BookmarkBackup(bookmarkStore));
        backupItems.add(new SettingsBackup(readerSettings, false));
        backupItems.add(new ScriptBackup(scriptStore, false));
        backupItems.add(new FavoriteBackup(historyStore));
        backupItems.add(new KvDataBackup(historyStore, readerSettings));

        backupItems.add(new JsonSettingsSection(siteRepository));

        // Number of imported modules
        int succeed = 0;
        for (BackupItem backupItem : backupItems) {
            if (backupItem.getKey() == null) continue;

            // optString gives an empty string for an absent key, so items missing from the backup
            // are left as they are.
            String exportText = jsonObject.optString(backupItem.getKey());
            if (!exportText.isEmpty()) {
                if (backupItem.importData(exportText)) {
                    ++succeed;
                }
            }
        }

        // True when at least one item imported, even if others failed.
        return succeed > 0;
    }

    /**
     * Turns null or empty text into an empty string. With needEncode true, the text is URL-encoded
     * as UTF-8, so Base64 characters change: "ab+/=" becomes "ab%2B%2F%3D" and each line break
     * becomes "%0A". An encoding failure also yields an empty string.
     */
    public static String encodeParam(String str, boolean needEncode) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        try {
            if (needEncode) {
                return URLEncoder.encode(str, utf8Name);
            } else {
                return str;
            }
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
            return "";
        }
    }
}
