/*
 * Checks SettingsUpgrader against the "settings" shared preferences. A fresh start is already
 * stamped with version 12 and leaves the defaults untouched, while old keys written by hand become
 * flags read through ReaderSettings. The version stamp stops a second run from changing anything.
 * reload is called before and after run so the cached settings match what is stored.
 */
package app.settings.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import inject.AppComponent2;

/** Settings migrations run at start: old stored values become the new keys, once. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpgraderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that holds the upgrader's version stamp; mode 0 is private.
     */
    private final SharedPreferences stored = app.getSharedPreferences("settings", 0);

    @Test
    public void freshInstallStartsAtNewestVersionWithDefaults() {
        // The application starts before the test body runs, so the upgrade has already stamped a
        // fresh install with 12.
        assertEquals(12, stored.getInt(SettingsUpgrader.KEY_VERSION, 0));
        // No step rewrote the defaults.
        assertFalse(stored.contains("web_flags"));
        assertFalse(stored.contains("view_flags"));
    }

    @Test
    public void oldReleaseValuesBecomeNewKeys() {
        // clear also drops the version stamp, so run treats these as values from an old release;
        // commit writes them synchronously before reload.
        stored.edit().clear()
                .putBoolean("adblockplus", false)
                .putBoolean("requestdesktopsite", true)
                .putBoolean("incognitoMode", true)
                .putInt("searchweb", 2)
                .putBoolean("pulltorefresh", true)
                .commit();
        ReaderSettings settings = AppComponent2.getReaderSettings();
        // Reload so the settings object reads the hand-written old keys.
        settings.reload();

        SettingsUpgrader.run(app, settings);
        settings.reload();

        ReaderOptions options = settings.getReadingFlags();
        // The flags read back after migration reflect the old booleans and number written above.
        assertFalse(options.isPrimary());
        assertTrue(options.isLetterSpaced());
        assertTrue(options.isBoldText());
        assertEquals(-1, settings.getOpacity());
        assertTrue(settings.getLayoutFlags().isChecked());
        assertEquals(12, stored.getInt(SettingsUpgrader.KEY_VERSION, 0));

        // Already at the newest version: a later start changes nothing.
        options.setPrimary(true);
        settings.setReadingFlags(options);
        SettingsUpgrader.run(app, settings);
        assertTrue(settings.getReadingFlags().isPrimary());
    }

    @Test
    public void oldReleaseWithoutACookieChoiceKeepsThirdPartyCookiesAtTheirDefault() {
        // Only adblockplus is stored; with no old cookie key, the migrated flag keeps its default,
        // which is true here.
        stored.edit().clear().putBoolean("adblockplus", true).commit();
        ReaderSettings settings = AppComponent2.getReaderSettings();
        settings.reload();

        SettingsUpgrader.run(app, settings);
        settings.reload();

        assertTrue(settings.getReadingFlags().isRecentlyUsed());
    }
}
