package app.script;

import app.script.store.ExtendedScriptStore;

/**
 * The graph's one holder of the user-script store; screens and backups reach the store through
 * it.
 */
public class ScriptManager {
    /**
     * Fixed at construction; the getter always returns this same store.
     */
    public final ExtendedScriptStore scriptStore;

    public ScriptManager(ExtendedScriptStore scriptStore) {
        this.scriptStore = scriptStore;
    }

    public ExtendedScriptStore getScriptStore() {
        return scriptStore;
    }
}
