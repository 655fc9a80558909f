package app.settings.upgrade;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import app.flags.PreferenceStore;
import app.flags.ReaderSettings;

/**
 * Runs at start the upgrade steps newer than the settings version kept in the "settings" store,
 * oldest first, then keeps the newest version there. Settings of a release older than the version
 * key count as version 1; an install with no settings yet starts at the newest version.
 */
public class SettingsUpgrader {

    public static final String KEY_VERSION = "settings_version";

    public static void run(Context context, ReaderSettings store) {
        PreferenceStore prefs = new PreferenceStore(context, "settings");
        List<UpgradeStep> steps = Arrays.asList(
                new CustomizationUpgrade(prefs, store),
                new WebSettingsUpgrade(prefs, store),
                new DefaultFlagsUpgrade(),
                new PercentUpgrade(store),
                new SearchEngineUpgrade(prefs, store),
                new WebFlagUpgrade(store),
                new ViewFlagsUpgrade(prefs, store),
                new ReaderOptionsUpgrade(store),
                new CompactUpgrade(store),
                new ReaderLockUpgrade(store));
        // The last step's version is taken as the newest, so steps must stay in ascending version
        // order, with new ones appended.
        int latest = steps.get(steps.size() - 1).getVersion();
        // An empty store means a fresh install and skips every step; settings without the key
        // start at 1 and run every step above it.
        int version = prefs.getInt(KEY_VERSION, prefs.prefs.getAll().isEmpty() ? latest : 1);
        for (UpgradeStep step : steps) {
            if (step.getVersion() > version) {
                step.upgrade();
            }
        }
        // Written only after all steps; a step that throws leaves the old version, so pending
        // steps run again at the next start.
        prefs.putInt2(KEY_VERSION, latest);
    }
}
