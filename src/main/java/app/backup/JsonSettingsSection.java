/*
 * Converts the site configuration map to text and back: export reads every SiteConf from the
 * repository, turns each one into a JSON object keyed by its site key, and Base64-encodes the
 * UTF-8 bytes of the whole object. importData reverses these steps and hands the rebuilt map to
 * the repository in a single saveAll call. Either direction logs any exception, and export then
 * returns null while importData returns false.
 */
package app.backup;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.config.AppConstants;
import app.site.config.SiteConf;
import app.site.config.SiteConfs;
import app.site.config.store.SiteRepository;
import app.util2.StringUtils;
import timber.log.Timber;

import org.json.JSONObject;

public class JsonSettingsSection implements BackupItem {

    public final SiteRepository settingsStore;

    public JsonSettingsSection(SiteRepository settingsStore) {
        this.settingsStore = settingsStore;
    }

    @Override
    public String getKey() {
        return "conf";
    }

    @Override
    public String export() {
        try {
            Map<String, SiteConf> settings = settingsStore.getAll();

            JSONObject root = new JSONObject();
            for (Map.Entry<String, SiteConf> entry : settings.entrySet()) {
                String key = entry.getKey();
                SiteConf conf = entry.getValue();

                // Entries with a null or empty key are dropped, so they never appear in the export
                // and cannot come back on import.
                if (key == null || key.isEmpty()) {
                    continue;
                }
                JSONObject obj = SiteConfs.toJson(conf);
                root.put(key, obj);
            }

            Charset charset = AppConstants.utf8Charset;
            byte[] bytes = root.toString().trim().getBytes(charset);
            // Base64.DEFAULT adds padding and line breaks. Decoding with the same flag on import
            // accepts them.
            byte[] encoded = Base64.encode(bytes, Base64.DEFAULT);

            return new String(encoded, charset);
        } catch (Exception e) {
            Timber.e(e);
        }
        // Reached only after a caught exception, so callers must handle a null result.
        return null;
    }

    @Override
    public boolean importData(String data) {
        // Blank input is rejected before any decoding is attempted.
        if (StringUtils.isBlank(data)) {
            return false;
        }

        try {
            byte[] decoded = Base64.decode(data, Base64.DEFAULT);
            String jsonStr = new String(decoded, AppConstants.utf8Name);

            JSONObject root = new JSONObject(jsonStr);

            Iterator<String> keys = root.keys();
            HashMap<String, SiteConf> map = new HashMap<>();

            while (keys.hasNext()) {
                String key = keys.next();

                // optJSONObject yields null when a key's value is not a JSON object, and that null
                // goes straight to parseJson.
                JSONObject obj = root.optJSONObject(key);
                SiteConf conf = SiteConfs.parseJson(obj);

                map.put(key, conf);
            }

            // Nothing reaches the repository unless every key parsed. The result is whatever
            // saveAll reports.
            return settingsStore.saveAll(map);
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
