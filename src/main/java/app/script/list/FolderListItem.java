/*
 * Pairs a ScriptMeta with a row-level enabled flag that is kept apart from the script's own
 * enabled state.
 */
package app.script.list;

import app.script.model.ScriptMeta;

public class FolderListItem {
    public final ScriptMeta script;
    public final boolean enabled;

    public FolderListItem(ScriptMeta script, boolean enabled) {
        this.script = script;
        this.enabled = enabled;
    }

    public ScriptMeta getScript() { return script; }
    public boolean isEnabled() { return enabled; }
}
