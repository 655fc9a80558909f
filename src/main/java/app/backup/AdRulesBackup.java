/*
 * Wraps the filter engine's rules as the "adrules" backup entry. Export asks FilterEngine.toJson
 * for a JSON object bounded by the limit and Base64-encodes its text. Import decodes the Base64
 * back to JSON text and hands it to FilterEngine.loadFromJson.
 */
package app.backup;

import android.text.TextUtils;
import android.util.Base64;

import app.filter.FilterEngine;
import app.util2.StringUtils;

import static app.config.AppConstants.utf8Charset;

import org.json.JSONObject;
import timber.log.Timber;

/**
 * Exportable adblock rules
 */
public class AdRulesBackup implements BackupItem {
    public final FilterEngine filterEngine;
    /**
     * Passed unchanged to FilterEngine.toJson. BackupUtils supplies 30720 for a full export and -1
     * otherwise, including on import.
     */
    public final int limit;

    public AdRulesBackup(FilterEngine filterEngine, int limit) {
        this.filterEngine = filterEngine;
        this.limit = limit;
    }

    @Override
    public String export() {
        if (filterEngine == null) {
            return null;
        }

        JSONObject json = filterEngine.toJson(limit);
        // An engine with no rules yields an empty object, which is reported as null so the backup
        // map stores an empty value.
        if (json.length() > 0) {
            String outText = json.toString().trim();
            outText = new String(Base64.encode(outText.getBytes(utf8Charset), Base64.DEFAULT), utf8Charset);
            return outText;
        }

        return null;
    }

    @Override
    public boolean importData(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            String str = new String(Base64.decode(text, Base64.DEFAULT), utf8Charset);
            // Success needs non-empty decoded text that loadFromJson accepts; bad Base64 or an
            // engine exception is logged and gives false.
            if (!TextUtils.isEmpty(str) && filterEngine.loadFromJson(str)) {
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    @Override
    public String getKey() {
        return "adrules";
    }
}
