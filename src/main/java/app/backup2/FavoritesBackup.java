/*
 * Backs up favorites as "favorites.txt", one JSON object per line with title, url and order, plus
 * "icons.zip" of cached icons when an icon directory is set. Export writes the text file first,
 * then zips each distinct icon path that exists on disk. Restore parses the lines, applies the
 * same count-based replaceMode rule as bookmarks, and updates the store. It then unzips the icons
 * into the icon directory. The icon steps run even when the text step failed.
 */
package app.backup2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.data.model.HistoryItem;
import app.flags.OptionFlags;
import app.history.HistoryStore;
import app.util2.IconCache;
import app.util2.ZipUtils;
import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesBackup implements BackupHandler {

    public final HistoryStore favoritesStore;
    public final String iconDir;
    
    public FavoritesBackup(HistoryStore favoritesStore, String iconDir) {
        this.favoritesStore = favoritesStore;
        this.iconDir = iconDir;
    }

    @Override
    public List<ExportedFile> export(FileSource fileSource) {
        File filename = fileSource.resolve("favorites.txt");
        if (filename == null) return Collections.emptyList();

        List<HistoryItem> favorites = favoritesStore.getAllSorted();
        // An empty store exports nothing, not even icons.
        if (favorites.isEmpty()) return Collections.emptyList();

        List<ExportedFile> out = new ArrayList<>();

        try (BufferedWriter textWriter =
                     new BufferedWriter(new FileWriter(filename))) {
            for (HistoryItem item : favorites) {
                JSONObject b = new JSONObject();
                b.put("title", item.getTitle());
                b.put("url", item.getUrl());
                b.put("order", item.getOrder());
                textWriter.write(b.toString());
                textWriter.newLine();
            }
            textWriter.flush();
            // Reported only after every line was written. An error partway through leaves a
            // partial file that is not listed.
            out.add(new ExportedFile(filename));
        } catch (IOException | JSONException e) {
            Timber.w(e);
        }

        if (iconDir == null || iconDir.isEmpty()) {
            // no icon directory configured, return only favorites list
            return out;
        }

        // A set, so favorites sharing one icon path put it in the archive once.
        Set<String> iconPaths = new HashSet<>();
        for (HistoryItem item : favorites) {
            String iconPath = IconCache.getIconPath(iconDir, item.getUrl());
            iconPaths.add(iconPath);
        }

        File zipFileName = fileSource.resolve("icons.zip");
        if (zipFileName == null) return out;

        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(zipFileName))) {
            int iconCount = 0;
            for (String iconPath : iconPaths) {
                File file = new File(iconPath);
                // Icons missing from disk are skipped and not counted.
                if (!file.isFile()) continue;
                // The count rises before copying, so an icon that fails mid-copy still makes the
                // archive reportable.
                ++iconCount;
                try (FileInputStream input = new FileInputStream(file)) {
                    // Entries carry only the file name, so restore unpacks them flat into the icon
                    // directory.
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = input.read(buffer)) > 0) {
                        zip.write(buffer, 0, length);
                    }
                    zip.closeEntry();
                } catch (Exception e) {
                    Timber.w(e);
                }
            }
            if (iconCount > 0) {
                out.add(new ExportedFile(zipFileName));
            }
        } catch (IOException e) {
            Timber.w(e);
        }

        return out;
    }

    @Override
    public void restore(FileSource fileSource, int replaceMode) {
        File filename = fileSource.resolve("favorites.txt");
        if (filename == null || !filename.isFile()) return;

        List<HistoryItem> list = new ArrayList<>();

        try (BufferedReader textReader =
                     new BufferedReader(new FileReader(filename))) {
            for ( ; ; ) {
                String line = textReader.readLine();
                if (line == null) break;
                // empty lines are skipped
                if (line.isEmpty()) continue;
                // A malformed line or missing key throws JSONException, which ends the whole text
                // restore. No items are inserted and the flag is not set, but icons are still
                // unpacked.
                JSONObject b = new JSONObject(line);
                HistoryItem item = new HistoryItem();
                item.setTitle(b.getString("title"));
                item.setUrl(b.getString("url"));
                item.setOrder(b.getInt("order"));

                // skip items without url
                if (item.getUrl() == null || item.getUrl().isEmpty()) {
                    continue;
                }

                // add item to list
                list.add(item);
            }

            if (list.size() > 0) {
                boolean isOverwrite = replaceMode == 1;
                if (!isOverwrite) {
                    // Example with 8 current favorites: a backup of 3 merges, since 5 < 4 fails. A
                    // backup of 6 overwrites, since 2 < 4.
                    if (replaceMode == 2) {
                        int currentFavoriteCount = favoritesStore.getAllSorted().size();
                        int newFaviconCount = list.size();
                        // overwrite if the backup has more items than the current list,
                        // or falls short of it by less than half
                        isOverwrite = newFaviconCount > currentFavoriteCount ||
                                (currentFavoriteCount - newFaviconCount < currentFavoriteCount / 2);
                    }
                }

                if (isOverwrite) {
                    // Replace mode -> empty all items before inserting new ones
                    favoritesStore.clearAll();
                }

                // insert all items
                favoritesStore.updateAll(list);
            }

            // Set whenever the file parsed without error, even if it held no usable items.
            OptionFlags.getInstance().setSansSerif(true);
        } catch (IOException | JSONException e) {
            Timber.w(e);
        }

        File iconsZip = fileSource.resolve("icons.zip");
        if (iconsZip == null || !iconsZip.isFile()) return;

        if (iconDir == null || iconDir.isEmpty()) return;

        File iconDirFile = new File(iconDir);
        // The mkdirs result is not checked; a failure shows up only when unzipping.
        if (!iconDirFile.exists()) {
            iconDirFile.mkdirs();
        }

        // The canonical path is tried first. If resolving it throws IOException, the absolute path
        // is used instead.
        try {
            ZipUtils.unzipFile(iconsZip.getAbsolutePath(),
                    iconDirFile.getCanonicalPath());
        } catch (IOException e) {
            ZipUtils.unzipFile(iconsZip.getAbsolutePath(),
                    iconDirFile.getAbsolutePath());
        }
    }
}
