/*
 * Keeps one sync config, loaded from a file in the constructor and written back by setConfig, and
 * builds from it a WebDAV storage plus a list of providers picked by flag bits. Each of the four
 * run methods calls one provider action on every provider and gathers the non-null errors. Only
 * after a fully clean run does it save the storage index and stamp lastFetchTime, which throttles
 * later unforced runs. setConfig resets that throttle and deletes the old storage's temp directory
 * when the config id changes. applyConfig keeps config, syncer and providers in step, so it must
 * follow any change to config.
 */
package app.sync.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.backup2.SettingsBackup;
import app.browser.SettingsHolder;
import app.sync.BookmarkSync;
import app.sync.FavoritesSync;
import app.sync.SettingsSync;
import app.sync.Sync;
import app.sync.SyncError;
import app.sync.storage.SyncStorage;
import app.sync.storage.SyncingConfig;
import app.sync.storage.WebDavConfig;
import app.sync.storage.WebDavStorage;
import app.util2.CacheCleaner;
import inject.AppComponent2;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class SyncConfigStore implements SyncSource {

    public final String appKey;
    public final String appName;
    public SyncingConfig config;
    public final Context context;
    public final String deviceName;
    public final String filePath;
    /**
     * System time in ms at the end of the last error-free run; it is 0 at start and after a config
     * change, so the next unforced run always passes the throttle.
     */
    public long lastFetchTime;
    /**
     * Null when there is no config or no flag bit is set; the run methods treat null like empty
     * and return no errors.
     */
    public List<Sync> providers;
    /**
     * Null exactly when config is null; every provider built in applyConfig shares this instance.
     */
    public SyncStorage syncer;

    /**
     * Reads the config file at once, so config, syncer and providers are set up when construction
     * returns.
     */
    public SyncConfigStore(Context context, String appName, String appKey, String filePath, String deviceName) {
        this.context = context;
        this.appName = appName;
        this.appKey = appKey;
        this.filePath = filePath;
        this.deviceName = deviceName;
        loadConfig();
    }

    @Override
    public long getVersion() {
        List<Sync> list = this.providers;
        if (list == null || list.isEmpty()) {
            return 0;
        }
        long latest = 0;
        for (Sync sync : this.providers) {
            latest = Math.max(sync.lastPushedTime(), latest);
        }
        return latest;
    }

    @Override
    public List<app.sync.SyncError> getItems(boolean force) {
        // Unless forced, skip runs within three minutes of the last clean one
        if (!force) {
            // 180000 ms is the window; a call 120000 ms after the last clean run returns an empty
            // list, which looks the same to the caller as a run with no errors.
            if (System.currentTimeMillis() - this.lastFetchTime < 180000L) {
                return Collections.emptyList();
            }
        }
        List<Sync> list = this.providers;
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList errors = new ArrayList();
        for (Sync sync : this.providers) {
            // Every provider runs even after an earlier one fails, so one failure doesn't block
            // the others.
            app.sync.SyncError error = sync.pushForced();
            if (error != null) {
                errors.add(error);
            }
        }
        // Only a fully clean run saves the index and restarts the window; with any error,
        // lastFetchTime stays at the last clean run.
        if (errors.isEmpty()) {
            this.syncer.saveIndex();
            this.lastFetchTime = System.currentTimeMillis();
        }
        return errors;
    }

    /**
     * Same flow as getItems, but each provider does pullForced.
     */
    @Override
    public List<app.sync.SyncError> getPendingItems(boolean force) {
        if (!force) {
            if (System.currentTimeMillis() - this.lastFetchTime < 180000L) {
                return Collections.emptyList();
            }
        }
        List<Sync> list = this.providers;
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList errors = new ArrayList();
        for (Sync sync : this.providers) {
            app.sync.SyncError error = sync.pullForced();
            if (error != null) {
                errors.add(error);
            }
        }
        if (errors.isEmpty()) {
            this.syncer.saveIndex();
            this.lastFetchTime = System.currentTimeMillis();
        }
        return errors;
    }

    @Override
    public SyncingConfig getConfig() {
        return this.config;
    }

    /**
     * Same flow as getItems, but each provider does pullMerged.
     */
    @Override
    public List<app.sync.SyncError> getUploadItems(boolean force) {
        if (!force) {
            if (System.currentTimeMillis() - this.lastFetchTime < 180000L) {
                return Collections.emptyList();
            }
        }
        List<Sync> list = this.providers;
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList errors = new ArrayList();
        for (Sync sync : this.providers) {
            app.sync.SyncError error = sync.pullMerged();
            if (error != null) {
                errors.add(error);
            }
        }
        if (errors.isEmpty()) {
            this.syncer.saveIndex();
            this.lastFetchTime = System.currentTimeMillis();
        }
        return errors;
    }

    @Override
    public void setConfig(SyncingConfig newConfig) {
        SyncingConfig currentConfig = this.config;
        if (currentConfig != null && this.syncer != null) {
            if (newConfig == null || !currentConfig.getConfigId().equals(newConfig.getConfigId())) {
                this.syncer.deleteTempDirectory();
                this.lastFetchTime = 0L;
            }
        }
        applyConfig(newConfig);
        saveConfig(newConfig);
    }

    /**
     * Same flow as getItems, but each provider does a full sync.
     */
    @Override
    public List<app.sync.SyncError> getDownloadItems(boolean force) {
        if (!force) {
            if (System.currentTimeMillis() - this.lastFetchTime < 180000L) {
                return Collections.emptyList();
            }
        }
        List<Sync> list = this.providers;
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList errors = new ArrayList();
        for (Sync sync : this.providers) {
            app.sync.SyncError error = sync.sync();
            if (error != null) {
                errors.add(error);
            }
        }
        if (errors.isEmpty()) {
            this.syncer.saveIndex();
            this.lastFetchTime = System.currentTimeMillis();
        }
        return errors;
    }

    /**
     * Writes the config as a single JSON line plus a newline; a null config deletes the file
     * instead. With no file path it does nothing, and write errors are only logged.
     */
    public final void saveConfig(SyncingConfig syncingConfig) {
        String path = this.filePath;
        if (path != null && !path.isEmpty()) {
            File file = new File(this.filePath);
            if (syncingConfig == null) {
                CacheCleaner.deleteRecursively(file);
                return;
            }
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                bufferedWriter.write(syncingConfig.toJson(this.appName, this.appKey).toString());
                bufferedWriter.newLine();
                bufferedWriter.flush();
            } catch (IOException e) {
                Timber.w(e);
            }
        }
    }

    /**
     * Reads line by line, skipping blank lines and logging lines that fail to parse, and keeps the
     * first line that yields a config. With no path, no file or no usable line, config ends null;
     * in every case applyConfig runs last so syncer and providers match it.
     */
    public final void loadConfig() {
        String path = this.filePath;
        if (path != null && !path.isEmpty()) {
            File file = new File(this.filePath);
            if (file.isFile()) {
                this.config = null;
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        if (line.isEmpty()) {
                            continue;
                        }
                        try {
                            JSONObject json = new JSONObject(line);
                            // Lines with an "id" key are parsed in full by SyncingConfig.fromJson.
                            if (json.has("id")) {
                                this.config = SyncingConfig.fromJson(json, this.appName, this.appKey);
                            } else {
                                // Without an "id", the first key names the config and holds its WebDAV settings
                                Iterator<String> keys = json.keys();
                                if (keys.hasNext()) {
                                    String configId = keys.next();
                                    JSONObject webDavJson = json.optJSONObject(configId);
                                    if (webDavJson != null) {
                                        WebDavConfig webDavConfig = WebDavConfig.fromJson(webDavJson, this.appName, this.appKey);
                                        // A config in this form is a WebDAV config (type 1) that
                                        // enables only flag 16.
                                        this.config = new SyncingConfig(configId, 1, 16, webDavConfig);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Timber.w(e);
                        }
                        // Later lines are ignored once a config is found.
                        if (this.config != null) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    Timber.w(e);
                }
                // Also runs after a read error, with whatever config was found before it.
                applyConfig(this.config);
                return;
            }
        }
        this.config = null;
        applyConfig(null);
    }

    /**
     * Builds syncer and providers anew on each call; those of an earlier config are dropped, not
     * reused.
     */
    public final void applyConfig(SyncingConfig newConfig) {

        config = newConfig;
        if (config == null) {
            providers = null;
            syncer = null;
        } else {
            // The storage config is cast to WebDavConfig, so any config applied here must hold
            // WebDAV settings.
            syncer = new WebDavStorage(config.getConfigId(), (WebDavConfig) config.getStorageConfig(), deviceName);
            // Each flag bit enables one sync provider
            int type = config.getStateFlags();
            if (type == 0) {
                providers = null;
            } else {
                this.providers = new ArrayList<>();
                // Flags 48 (16 and 32) give a bookmark provider, then a settings provider; 64
                // alone gives only favorites. List order, and so run order, is 16, 64, 32, and
                // nonzero flags with none of these bits give an empty, non-null list.
                if ((type & 16) == 16) {
                    BookmarkSync bookmarkSync = new BookmarkSync(16, AppComponent2.getBookmarkStore(), syncer);

                    this.providers.add(bookmarkSync);
                }
                if ((type & 64) == 64) {
                    FavoritesSync favoritesSync = new FavoritesSync(64, AppComponent2.getHistoryStore(), syncer);

                    this.providers.add(favoritesSync);
                }
                if ((type & 32) == 32) {
                    SettingsSync settingsSync = new SettingsSync(32, syncer, new SettingsBackup(context, AppComponent2.getReaderSettings(), AppComponent2.getHistoryStore(), AppComponent2.getFilterEngine(), SettingsHolder.getPreferences().getScriptStore(), AppComponent2.getSiteRepository()));
                    providers.add(settingsSync);
                }
            }

        }
    }

}
