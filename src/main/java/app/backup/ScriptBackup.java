/*
 * Backs up user scripts under the "other" key as Base64 text of newline-separated JSON lines.
 * Export turns each script's metadata, stored code and setting value into one line with
 * scriptToJson. Import accepts lines in three layouts and collects ScriptBundle objects, either
 * directly or through ScriptFetcher.fromAddons. It gives them fresh timestamps, saves them with
 * ScriptFetcher.saveBundles, then fetches dependencies in the background. The skipExport flag
 * blanks only the export.
 */
package app.backup;

import android.text.TextUtils;
import android.util.Base64;

import static app.config.AppConstants.utf8Charset;
import static app.config.AppConstants.utf8Name;

import app.data.model.AddonItem;
import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;
import app.store.script.ScriptFetcher;
import app.util2.StringUtils;
import app.util2.UiThreads;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import timber.log.Timber;

/**
 * Exportable scripts
 */
public class ScriptBackup implements BackupItem {
    public final ExtendedScriptStore scriptStore;
    /**
     * BackupUtils sets this for a full export, so the map carries an empty script entry.
     */
    public final boolean skipExport;

    public ScriptBackup(ExtendedScriptStore scriptStore, boolean skipExport) {
        this.scriptStore = scriptStore;
        this.skipExport = skipExport;
    }

    @Override
    public String export() {
        if (skipExport) return "";

        StringBuilder outText = new StringBuilder();

        try {
            List<ScriptMeta> scripts = scriptStore.getAllScriptMetas();
            // The list returned by the store is exported in reverse order.
            Collections.reverse(scripts);
            for (ScriptMeta s : scripts) {
                JSONObject json = scriptToJson(s);
                if (json == null) {
                    continue;
                }
                Timber.d("append script: %s", json);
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
        Timber.d("data: %s", text);
        try {
            String str = new String(Base64.decode(text, Base64.DEFAULT), utf8Name);
            if (str.isEmpty()) {
                return false;
            }
            List<AddonItem> itemList = new ArrayList<>();
            List<ScriptBundle> bundleList = new ArrayList<>();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(str.getBytes(utf8Charset));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, utf8Charset));
            String line;
            boolean isLegacyVersion = false;
            // Each line must be valid JSON: one malformed line ends the whole import with false.
            // Reading stops at the end of input or at the first blank line.
            while (!TextUtils.isEmpty(line = bufferedReader.readLine())) {
                JSONObject jsonObject = new JSONObject(line);
                // Lines with a "codeV2" key use the layout scriptToJson writes and are parsed into
                // bundles directly.
                if (jsonObject.has("codeV2")) {
                    ScriptBundle item = jsonToScript(jsonObject);
                    if (item != null) {
                        bundleList.add(item);
                    }
                } else {
                    // Once a line with a "code" key is seen, every later line without "codeV2" is
                    // read as an AddonItem. Before that point, such lines are read as url-to-code
                    // maps.
                    if (!isLegacyVersion && jsonObject.has("code")) {
                        isLegacyVersion = true;
                    }
                    if (isLegacyVersion) {
                        AddonItem item = AddonItem.fromJson(jsonObject);
                        // Incomplete legacy items are dropped without logging.
                        if (item.isComplete()) {
                            itemList.add(item);
                        }
                    } else {
                        // each key is a url mapped to its code
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            AddonItem item = new AddonItem();
                            item.setUrl(iterator.next());
                            // Each value must be a string; any other value type throws and fails
                            // the whole import.
                            item.setCode((String) jsonObject.get(item.getUrl()));
                            itemList.add(item);
                        }
                    }
                }
            }
            bufferedReader.close();
            List<ScriptBundle> loadAddonResult = ScriptFetcher.fromAddons(itemList);
            if (loadAddonResult != null) {
                bundleList.addAll(loadAddonResult);
            }

            // Timestamps step by 8 ms so each script gets its own time in list order: with now at
            // 1000 and three bundles, the created and updated times are 1000, 1008 and 1016.
            if (bundleList.size() > 0) {
                // init date
                long now = System.currentTimeMillis();
                for (ScriptBundle script : bundleList) {
                    script.getMeta().setCreatedAt(now);
                    script.getMeta().setLastUpdatedAt(now);
                    now += 8L;
                }

                ScriptFetcher.saveBundles(scriptStore, bundleList);
                // downloadAllDependencies runs in the background after saveBundles has returned.
                UiThreads.runInBackground(scriptStore::downloadAllDependencies);
            }
            // A readable backup that yields no scripts still returns true.
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }

        return false;
    }

    /**
     * Builds one export line. A failing put is printed, and the object is returned with the keys
     * written so far; only a null script gives null.
     */
    public final JSONObject scriptToJson(ScriptMeta script) {
        if (script == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("scriptId", scriptStore.getSettingValue(script.getId()));
            json.put("enabled", script.isEnabled());
            json.put("url", script.getDownloadUrl());
            json.put("codeV2", scriptStore.getScriptContent(script.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reverses scriptToJson. Absent keys read as false or empty strings, ScriptBundle.parse builds
     * the bundle from the code and url, and a null result is returned for the caller to skip. The
     * scriptId is applied only when it is non-empty.
     */
    public final ScriptBundle jsonToScript(JSONObject json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        boolean enabled = json.optBoolean("enabled");
        String downloadUrl = json.optString("url");
        String code = json.optString("codeV2");
        String scriptId = json.optString("scriptId");
        ScriptBundle bundle = ScriptBundle.parse(code, downloadUrl);
        if (bundle != null) {
            if (scriptId != null && !scriptId.isEmpty()) {
                bundle.getContent().setScriptId(scriptId);
            }
            bundle.setEnabled(enabled);
        }
        return bundle;
    }

    @Override
    public String getKey() {
        return "other";
    }
}
