/*
 * Contract for storing script patterns built from script content: lookup by numeric id or script
 * id, removal, snapshot listing and bulk replacement.
 */
package app.script.cache;

import app.script.model.ScriptContent;
import app.script.model.ScriptPattern;

import java.util.List;

public interface ScriptRepository {
    ScriptPattern removeById(int id);
    List<ScriptPattern> getAll();
    ScriptPattern getById(int id);
    ScriptPattern put(ScriptContent sc);
    ScriptPattern getByScriptId(String scriptId);
    void replaceAll(List<ScriptContent> contents);
}
