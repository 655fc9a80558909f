/*
 * Reads and toggles one internal script in the script store held by SettingsHolder. The script is
 * looked up first by a fixed script id string; if none is found, the local record id -99 is used
 * instead.
 */
package app.util2;

import android.content.Context;

import app.script.ScriptManager;
import app.script.store.ExtendedScriptStore;
import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;

import app.browser.UnfoldScriptBuilder;
import app.browser.SettingsHolder;

public class SettingsHelper {

    public static ScriptManager getSettings() {
        return SettingsHolder.getPreferences();
    }

    public static boolean isEnabled() {
        // internal script id
        ExtendedScriptStore scriptStore = getSettings().getScriptStore();
        ScriptMeta rule = scriptStore.getScriptByScriptId("fa6f3153b591e06fbf0170d935ad0afe");
        if (null != rule) {
            return rule.isEnabled();
        }
        // With no script under the fixed id, the state is whether the store has a detail record at
        // id -99.
        return scriptStore.hasScriptDetail(-99);
    }

    public static void setEnabled(final Context context, boolean enable, boolean save) {
        final ExtendedScriptStore scriptStore = getSettings().getScriptStore();

        // internal script id
        ScriptMeta rule = scriptStore.getScriptByScriptId("fa6f3153b591e06fbf0170d935ad0afe");
        if (null != rule) {
            // When the script exists, its enabled state is written only if save is false, and the
            // method returns in either case.
            if (!save) {
                scriptStore.setScriptEnabled(rule.getId(), enable);
            }
            return;
        }

        // A true result means the -99 record was updated, so nothing more is needed.
        if (scriptStore.setScriptFlag(-99, enable)) {
            return;
        }
        // Disabling when setScriptFlag did not succeed does nothing. Enabling builds a fresh
        // bundle, forces its id to -99 and inserts it; if the builder returns null, nothing is
        // inserted.
        if (enable) {
            ScriptBundle info = UnfoldScriptBuilder.buildRule(context);
            if (null == info) {
                return;
            }
            info.setId(-99);
            scriptStore.insertScript(info);
        }
    }
}
