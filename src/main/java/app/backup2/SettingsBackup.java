/*
 * Writes and reads one UTF-8 JSON object in "settings.txt" whose keys are the section keys of the
 * BackupItem list that buildSections creates anew on each call. export resolves the file through
 * the FileSource, asks each keyed section for its text and writes the whole object; it reports the
 * file only once the write and flush are done. restore parses the object and hands each section
 * its non-empty text. Sections with a null key are skipped both ways, and any exception is logged
 * with Timber and ends that run.
 */
package app.backup2;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.backup.AdRulesBackup;
import app.backup.BackupItem;
import app.backup.JsonSettingsSection;
import app.backup.KvDataBackup;
import app.backup.ScriptBackup;
import app.config.AppConstants;
import app.filter.FilterEngine;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.net.util.UrlResourceLoader;
import app.script.store.ExtendedScriptStore;
import app.site.config.store.SiteRepository;
import timber.log.Timber;

import org.json.JSONObject;

/**
 * Backs up "settings.txt": one JSON object holding the sections of the text backup that have no
 * file of their own here (settings, ad rules, scripts, user agents and search engines, site
 * settings), each under its section key.
 */
public class SettingsBackup implements BackupHandler {

    /**
     * Dependencies for the section objects, kept so that every buildSections call can wire its new
     * sections to the same stores.
     */
    public final Context context;
    public final ReaderSettings settings;
    public final HistoryStore historyStore;
    public final FilterEngine filterEngine;
    public final ExtendedScriptStore scriptStore;
    public final SiteRepository siteRepository;

    public SettingsBackup(
            Context context,
            ReaderSettings settings,
            HistoryStore historyStore,
            FilterEngine filterEngine,
            ExtendedScriptStore scriptStore,
            SiteRepository siteRepository) {
        this.context = context;
        this.settings = settings;
        this.historyStore = historyStore;
        this.filterEngine = filterEngine;
        this.scriptStore = scriptStore;
        this.siteRepository = siteRepository;
    }

    /**
     * The list order is the order in which sections are written and imported, so a later section's
     * import runs after earlier ones have replaced their data. Each call returns new section
     * objects, so export and restore share no section state.
     */
    public final List<BackupItem> buildSections() {
        List<BackupItem> sections = new ArrayList<>();
        sections.add(new app.backup.SettingsBackup(settings, false));
        sections.add(new AdRulesBackup(filterEngine, -1));
        sections.add(new ScriptBackup(scriptStore, false));
        sections.add(new KvDataBackup(historyStore, settings));
        sections.add(new JsonSettingsSection(siteRepository));
        return sections;
    }

    @Override
    public List<ExportedFile> export(FileSource fileSource) {
        // A null file means the source offers no place for this name; nothing is written and the
        // empty list tells the caller that no file was produced.
        File filename = fileSource.resolve("settings.txt");
        if (filename == null) return Collections.emptyList();

        List<ExportedFile> out = new ArrayList<>();
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(filename), AppConstants.utf8Charset))) {
            JSONObject data = new JSONObject();
            for (BackupItem section : buildSections()) {
                if (section.getKey() == null) continue;
                // A null export is stored as "" so the key still appears in the object; restore
                // treats that empty value like a missing key and leaves the section untouched.
                String text = section.export();
                data.put(section.getKey(), text == null ? "" : text);
            }
            bw.write(data.toString());
            bw.flush();
            // Reached only after the write and flush succeeded, so the returned list names the
            // file only on success and stays empty when any step throws.
            out.add(new ExportedFile(filename));
        } catch (Exception e) {
            Timber.w(e);
        }
        return out;
    }

    /**
     * Each section replaces its data with the backed-up one; sections missing from the file are
     * left as they are, whatever the replace mode.
     */
    @Override
    public void restore(FileSource fileSource, int replaceMode) {
        File filename = fileSource.resolve("settings.txt");
        // A missing path, or a path that is not a regular file, restores nothing and raises no
        // error.
        if (filename == null || !filename.isFile()) return;

        String text = UrlResourceLoader.readFileText(filename);
        if (text == null || text.isEmpty()) return;

        try {
            JSONObject data = new JSONObject(text);
            for (BackupItem section : buildSections()) {
                if (section.getKey() == null) continue;
                // optString returns "" for an absent key, so absent and empty sections are both
                // skipped here.
                String sectionText = data.optString(section.getKey());
                if (!sectionText.isEmpty()) {
                    section.importData(sectionText);
                }
            }
        } catch (Exception e) {
            // A parse failure restores nothing; a section that throws while importing stops the
            // loop, and sections imported before it keep their new data.
            Timber.w(e);
        }
    }
}
