/*
 * Declares the operations a script store offers: script rows by integer id or text script id,
 * enable flags, match rules and user overrides, per-scope variables, and downloaded resources. In
 * this code ScriptDatabase implements it, with SQLite tables for scripts and variables and hashed
 * files for resources.
 */
package app.script.store;

import app.script.model.ScriptBundle;
import app.script.model.ScriptContent;
import app.script.model.ScriptMatchConfig;
import app.script.model.ScriptMeta;

import java.util.List;
import java.util.Set;

public interface ScriptStore {
    ScriptMeta getScriptMeta(int scriptId);

    boolean setScriptEnabled(int scriptId, boolean enabled);

    ScriptMatchConfig getMatchRules(int scriptId);

    boolean updateUserOverrides(int id, ScriptMatchConfig data);

    ScriptMatchConfig getScriptOverrides(int id);

    int addScript(ScriptBundle info);

    boolean updateScript(int id, ScriptBundle bundle);

    boolean deleteScript(int id);

    /**
     * In ScriptDatabase, the scope is the script's text id, and a null or empty value removes the
     * entry instead of storing it.
     */
    void saveVariable(String scope, String key, String value);

    boolean deleteVariable(String scope, String key);

    boolean deleteVariables(String scope);

    String[] getVariableNames(String scope);

    String getVariable(String scope, String key);

    /**
     * Keeps only the cached resources for the given URLs. In ScriptDatabase, a null or empty set
     * clears them all.
     */
    boolean cleanResources(Set<String> liveUrls);

    boolean cacheResource(String url);

    List<ScriptMeta> getAllScriptMetas();

    String getScriptContent(int id);

    byte[] getResourceBytes(String url);

    String getResourceText(String url);

    String getResourcePath(String url);

    ScriptContent getScriptDetail(int id);

    ScriptMeta getScriptByScriptId(String scriptId);

    List<ScriptContent> getAllScriptDetails();
}
