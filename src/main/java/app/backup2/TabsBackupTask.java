/*
 * Exports all tabs to tabs.txt, one JSON object per line with title, url and updated_at, and reads
 * such a file back to replace the stored tabs. Both directions resolve the file through the given
 * FileSource. Restore calls the TabStore only when at least one valid line was read.
 */
package app.backup2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.tabs3.TabEntry;
import app.tabs3.TabStore;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class TabsBackupTask implements BackupHandler {

  public final String titleKey = "title";
  public final String urlKey = "url";
  public final String updatedAtKey = "updated_at";
  public final TabStore tabStore;

  public TabsBackupTask(TabStore tabStore) {
    this.tabStore = tabStore;
  }

  @Override
  public List<ExportedFile> export(FileSource fileSource) {
    final File file = fileSource.resolve("tabs.txt");
    // No resolvable file or no tabs yields an empty list, so the archive gets no tabs entry.
    if (file == null) return java.util.Collections.emptyList();

    final List<TabEntry> tabs = tabStore.getAllTabs();

    if (tabs.isEmpty()) {
      return java.util.Collections.emptyList();
    }

    List<ExportedFile> exportedFiles = new ArrayList<>();

    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
      for (TabEntry tab : tabs) {
        JSONObject json = new JSONObject();
        json.put(titleKey, tab.getTitle());
        json.put(urlKey, tab.getUrl());
        json.put(updatedAtKey, tab.getLastVisitedAt());
        writer.write(json.toString());
        writer.newLine();
      }
      writer.flush();
      // The file is listed only after a full write and flush; an exception leaves the list empty,
      // so a partly written file is not exported.
      exportedFiles.add(new ExportedFile(file));
    } catch (IOException | JSONException e) {
      Timber.w(e);
    }
    return exportedFiles;
  }

  @Override
  public void restore(FileSource fileSource, int restoreFlag) {
    final File file = fileSource.resolve("tabs.txt");
    if (file == null || !file.isFile()) return;

    List<TabEntry> tabsToRestore = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.isEmpty()) continue;

        try {
          JSONObject json = new JSONObject(line);
          // Each restored tab gets a new random id, since the file stores no ids.
          TabEntry tab = new TabEntry(UUID.randomUUID().toString());
          // getString throws when url is absent, so such a line is logged and skipped like any
          // malformed line.
          tab.setUrl(json.getString(urlKey));

          if (tab.getUrl() == null || tab.getUrl().isEmpty()) continue;

          tab.setTitle(json.optString(titleKey));
          // A missing title becomes an empty string through optString, and a missing updated_at
          // becomes 0.
          tab.setLastVisitedAt(json.optLong(updatedAtKey, 0L));
          tabsToRestore.add(tab);
        } catch (JSONException e) {
          Timber.w(e, "Failed to parse line: %s", line);
        }
      }
      // Overwrites only with at least one parsed tab, so an empty or fully invalid file keeps the
      // current tabs; an IOException while reading skips the overwrite.
      if (!tabsToRestore.isEmpty()) {
        tabStore.overwriteTabs(tabsToRestore);
      }
    } catch (IOException e) {
      Timber.w(e);
    }
  }
}
