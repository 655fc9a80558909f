/*
 * Declares a store contract covering installed scripts, settings, match rules and user overrides,
 * per-scope variables, cached resources and dependency downloads. Scripts are addressed by an
 * integer id, except in getScriptByScriptId and downloadDependencies, which take a text script id.
 * It repeats most of ScriptStore's operations but does not extend it. Its deleteVariable returns
 * nothing, while ScriptStore's returns a boolean.
 */
package app.script.store;

import app.script.model.ScriptBundle;
import app.script.model.ScriptMatchConfig;
import app.script.model.ScriptMeta;
import app.script.model.ScriptPattern;

import java.util.List;

public interface ExtendedScriptStore {
    ScriptMeta getScriptMeta(int scriptId);

    boolean setScriptEnabled(int scriptId, boolean enabled);

    ScriptPattern getSettings(int id);

    String getSettingValue(int id);

    boolean putSetting(String key, int value);

    List<ScriptPattern> listSettings(String category, int page);

    ScriptMatchConfig getMatchRules(int scriptId);

    boolean updateUserOverrides(int id, ScriptMatchConfig data);

    ScriptMatchConfig getScriptOverrides(int id);

    int addScript(ScriptBundle info);

    boolean updateScript(int id, ScriptBundle bundle);

    boolean deleteScript(int id);

    /**
     * Scope and key together name one stored value, so saving under the same pair again replaces
     * the earlier value.
     */
    void saveVariable(String scope, String key, String value);

    void deleteVariable(String scope, String key);

    boolean deleteVariables(String scope);

    String[] getVariableNames(String scope);

    String getVariable(String scope, String key);

    boolean cacheResource(String url);

    /**
     * Whether some stored script runs on the address.
     */
    boolean isEnabledFor(String url);

    /**
     * Returns metadata only; getScriptContent reads the body of a single script.
     */
    List<ScriptMeta> getAllScriptMetas();

    boolean hasScripts();

    String getScriptContent(int id);

    String getResourceUrl(String resourceKey);

    String getResourceVersion(String resourceKey, String downloadUrl);

    boolean hasScriptDetail(int scriptId);

    boolean setScriptFlag(int id, boolean enabled);

    List<ScriptMeta> getScriptsByName(String name);

    String getScriptTemplate(String name);

    ScriptMeta getScriptByScriptId(String scriptId);

    boolean downloadDependencies(String scriptId);

    int insertScript(ScriptBundle bundle);

    String getVariableValue(String key, String name);

    boolean downloadAllDependencies();

    boolean isScriptEnabled(int id);

    /**
     * Drops the cached scripts and reads them again from storage, so imported scripts are seen.
     */
    void refresh();
}
