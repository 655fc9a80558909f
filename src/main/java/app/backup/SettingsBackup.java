/*
 * Backs up the reader settings under the "settings" key as Base64 text of the JSON from
 * ReaderSettings.toJson, and restores them through fromJson.
 */
package app.backup;

import android.util.Base64;

import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.util2.StringUtils;

import static app.config.AppConstants.utf8Charset;

import org.json.JSONObject;
import timber.log.Timber;

/**
 * Backup settings
 */
public class SettingsBackup implements BackupItem {
    public final ReaderSettings settings;
    /**
     * Passed to ReaderSettings.toJson on export; importData doesn't use it.
     */
    public final boolean fullExport;

    public SettingsBackup(ReaderSettings settings, boolean fullExport) {
        this.settings = settings;
        this.fullExport = fullExport;
    }

    @Override
    public String export() {
        try {
            String outText = settings.toJson(fullExport).toString().trim();
            outText = new String(Base64.encode(outText.getBytes(utf8Charset), Base64.DEFAULT), utf8Charset);
            return outText;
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
            // Input that decodes to empty text returns false.
            String str = new String(Base64.decode(text, Base64.DEFAULT), utf8Charset);
            if (str.isEmpty()) {
                return false;
            }
            JSONObject json = new JSONObject(str);
            // The option flags are raised through setAll and setHighlightAndBold only after
            // fromJson returns. Bad Base64 or JSON, or an exception from fromJson, gives false.
            settings.fromJson(json);
            OptionFlags.getInstance().setAll(true).setHighlightAndBold(true);
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }

        return false;
    }

    @Override
    public String getKey() {
        return "settings";
    }
}
