/*
 * Robolectric tests for the ad-rules section of the text backup. The first test opens Shell past
 * consent and walks from the browser menu to the settings screen. It then adds a custom rule and a
 * subscription and exports all sections to a JSON file. After removing both, it checks that they
 * return when the restore row picks that file. The second test gives the section importer empty,
 * non-Base64 and non-JSON input and expects each import to be refused.
 */
package app.backup;

import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.browser.ActionHost;
import app.browser.SettingsHolder;
import app.filter.FilterEngine;
import app.filter.model.Subscription;
import app.ui.itemlist.ListItem;
import app.ui.settings.SettingsFragment2;
import app.ui.settings.SettingsFragment5;
import inject.AppComponent2;
import mark.via.Shell;

/** Ad-block rules travel in the text backup as a JSON section and come back from the restore row. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesBackupTest {

    private static final String LIST = "https://lists.test/easy.txt";

    /**
     * Collects the URL of each current subscription so a test can check membership by address.
     */
    private static List<String> urls(FilterEngine engine) {
        List<String> out = new ArrayList<>();
        for (Subscription s : engine.getSubscriptions()) out.add(s.getUrl());
        return out;
    }

    @Test
    public void customRulesAndSubscriptionsComeBackFromTheRestoreRow() throws Exception {
        // Consent is marked as given, so Shell's onCreate opens the browser screen instead of the
        // agreement screen.
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        FragmentManager fm = shell.getSupportFragmentManager();
        // Drains the main looper so the fragment transaction is committed before the next tag
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        ((ActionHost) fm.findFragmentByTag(Shell.TAG_BROWSER)).onMenuResult(10, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(1, ""));
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment5 settings = (SettingsFragment5) fm.findFragmentByTag("SettingsFragment5");

        FilterEngine engine = AppComponent2.getFilterEngine();
        engine.addCustomFilter("||backup-ads.test^");
        engine.updateSubscriptions(Collections.singletonList(new Subscription(LIST)));
        engine.reloadAllFilters();
        // This confirms the rule is in effect before export, so the later negative and positive
        // checks really show removal and restore.
        assertTrue(engine.shouldBlockUrl("https://backup-ads.test/a.js", "https://page.test/"));

        Map<String, String> sections = BackupUtils.buildExportMap(AppComponent2.getReaderSettings(),
                AppComponent2.getHistoryStore(), AppComponent2.getSiteRepository(), engine,
                SettingsHolder.getPreferences().getScriptStore(), AppComponent2.getBookmarkStore(), false);
        assertFalse(sections.get("adrules").isEmpty());
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules.txt");
        // The sections map, written as one JSON object, is the text backup file that the restore
        // row reads.
        Files.write(text.toPath(), new JSONObject(sections).toString().getBytes(StandardCharsets.UTF_8));

        // The rule and the subscription are both removed and the filters reloaded, so any later
        // block can only come from the restore.
        engine.removeCustomFilter("||backup-ads.test^");
        engine.elementStore.restoreSubscriptions(new ArrayList<>());
        engine.reloadAllFilters();
        assertFalse(engine.shouldBlockUrl("https://backup-ads.test/a.js", "https://page.test/"));
        assertFalse(urls(engine).contains(LIST));

        settings.onBackupPicked(Uri.fromFile(text));
        // The restore completes in the background, so the test polls until the rule blocks again
        // before asserting.
        waitFor(() -> engine.shouldBlockUrl("https://backup-ads.test/a.js", "https://page.test/"));
        assertTrue(engine.shouldBlockUrl("https://backup-ads.test/a.js", "https://page.test/"));
        // The message lists the actual subscription URLs if the expected one is missing.
        assertTrue(urls(engine).toString(), urls(engine).contains(LIST));
    }

    @Test
    public void emptyOrBrokenSectionsImportNothing() {
        AdRulesBackup backup = new AdRulesBackup(AppComponent2.getFilterEngine(), -1);
        // Empty text, text that is not Base64, and Base64 that does not decode to JSON must each
        // make importData return false.
        assertFalse(backup.importData(""));
        assertFalse(backup.importData("%%% not base64 %%%"));
        assertFalse(backup.importData(android.util.Base64.encodeToString("not json".getBytes(), 0)));
        assertEquals("adrules", backup.getKey());
    }
}
