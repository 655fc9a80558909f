/*
 * Keeps an in-memory list of tab entries that mirrors a LegacyTabStore. ensureLoaded fills it on
 * first use, after any leftover index file has been moved into the store. Most operations load the
 * list first and then update both it and the store, and they keep each tab's file inside cacheDir:
 * files are copied in on write and deleted with their tab. Inserting or updating a tab without
 * flag bit 2 removes other tabs that share its URL and also lack that bit. Bit 2 tabs also survive
 * deleteAllTabs.
 */
package app.tabs3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.data.DataPathProvider;
import app.util2.CacheCleaner;
import app.util2.FileUtils2;

import timber.log.Timber;

public class TabCache implements TabStore {
    public final String cacheDir;
    public final LegacyTabStore store;
    public final List<TabEntry> tabs;
    /**
     * Set once ensureLoaded has run; the list is filled only then.
     */
    public boolean loaded;

    public TabCache(DataPathProvider paths, LegacyTabStore store) {
        this.cacheDir = paths.getPath();
        this.store = store;
        tabs = new ArrayList<>();
        loaded = false;
    }

    @Override
    public boolean deleteTab(String tabId) {
        if (tabId == null || tabId.isEmpty())
            return false;

        ensureLoaded();
        int ix = indexOfId(tabId);
        // The store row is deleted first, and the list entry and its file go only if that
        // succeeded.
        if (ix >= 0 && store.deleteTab(tabId)) {
            TabEntry tab = tabs.remove(ix);
            FileUtils2.deletePath(tab.getFilePath());
            return true;
        }
        return false;
    }

    @Override
    public List<TabEntry> findTabs(String query, int limit) {
        return store.findTabs(query, limit);
    }

    @Override
    public boolean insertTabs(final List<TabEntry> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        // A single entry takes the updateTab path, which writes through the store's updateTab.
        if (list.size() == 1) {
            return updateTab(list.get(0));
        }

        ensureLoaded();
        FileUtils2.ensureDirectory(cacheDir); // ensure exist

        List<String> removes = new ArrayList<>();
        List<TabEntry> inserts = new ArrayList<>();
        for (TabEntry tab : list) {
            copyFileToCache(tab);

            // An entry with the same id is replaced rather than duplicated.
            int ix = indexOfId(tab.getId());
            if (ix >= 0) {
                tabs.remove(ix);
            }

            if ((tab.getFlags() & 2) == 0) {
                // A continue jumps to the while test, which repeats the scan. Example: with tabs
                // [A url x, B url x with bit 2, C url x] and a new tab for x, A at 0 is removed
                // and the scan stays at 0. B, now at 0, has bit 2, so the scan moves to 1. C at 1
                // is removed, and then nothing more matches.
                int from = 0;
                do {
                    ix = indexOfUrlFrom(tab.getUrl(), from);
                    if (ix >= 0) {
                        if ((tabs.get(ix).getFlags() & 2) != 0) {
                            from = ix + 1;
                            continue;
                        }

                        // After a removal the next element shifts into ix, so the scan resumes at
                        // ix, not ix + 1.
                        TabEntry remove = tabs.remove(ix);
                        removes.add(remove.getId());
                        FileUtils2.deletePath(remove.getFilePath());
                        from = ix;
                    }
                } while (ix >= 0);
            }

            inserts.add(tab);
            tabs.add(tab);
        }

        if (inserts.isEmpty()) {
            return false;
        }
        // Store rows of the duplicates removed above are deleted before the batch is inserted.
        if (!removes.isEmpty()) {
            store.deleteTabs(removes.toArray(new String[0]));
        }
        store.insertTabs(inserts);
        return true;
    }

    @Override
    public boolean updateTab(final TabEntry tab) {
        if (tab == null)
            return false;

        ensureLoaded();
        // Moves the tab's file into cacheDir before the tab is stored, so the stored path points
        // at the copy.
        copyFileToCache(tab);

        int ix = indexOfId(tab.getId());
        if (ix >= 0) {
            tabs.remove(ix);
        }

        if ((tab.getFlags() & 2) == 0) {
            int from = 0;
            do {
                ix = indexOfUrlFrom(tab.getUrl(), from);
                if (ix >= 0) {
                    // Here a duplicate leaves memory, and its file is deleted, only after its
                    // store row is gone. A failed delete skips it the same way a bit 2 tab is
                    // skipped.
                    if ((tabs.get(ix).getFlags() & 2) == 0
                            && store.deleteTab(tabs.get(ix).getId())) {
                        TabEntry t = tabs.get(ix);
                        FileUtils2.deletePath(t.getFilePath());
                        tabs.remove(ix);
                        from = ix;
                    } else {
                        from = ix + 1;
                    }
                }
            } while (ix >= 0);
        }

        if (store.updateTab(tab)) {
            tabs.add(tab);
            return true;
        }
        return false;
    }

    @Override
    public List<TabEntry> getAllTabs() {
        // Excluding 3 keeps only tabs with neither bit 1 nor bit 2 set.
        return filterTabs(0, 3);
    }

    @Override
    public boolean deleteAllTabs() {
        ensureLoaded();
        List<String> ids = new ArrayList<>();
        // Walking backwards lets entries be removed without skipping the one that shifts into the
        // freed index.
        for (int ix = tabs.size() - 1; ix >= 0; --ix) {
            TabEntry tab = tabs.get(ix);
            if ((tab.getFlags() & 2) == 0) {
                ids.add(tab.getId());
                tabs.remove(ix);
            }
        }
        if (ids.isEmpty())
            return true;
        // Once the rows are gone, files in cacheDir that no remaining tab references are deleted.
        if (store.deleteTabs(ids.toArray(new String[0]))) {
            deleteUnusedFiles();
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteTabs(final List<String> tabIds) {
        if (tabIds == null || tabIds.isEmpty())
            return false;

        if (tabIds.size() == 1) {
            return deleteTab(tabIds.get(0));
        }

        ensureLoaded();
        int n = 0;
        for (int ix = tabs.size() - 1; ix >= 0; --ix) {
            TabEntry tab = tabs.get(ix);
            if (tabIds.contains(tab.getId())) {
                tabs.remove(ix);
                FileUtils2.deletePath(tab.getFilePath());
                n += 1;
            }
        }
        if (n > 0) {
            // The full id list goes to the store, including ids not found in memory.
            store.deleteTabs(tabIds.toArray(new String[0]));
            return true;
        }
        return false;
    }

    @Override
    public void overwriteTabs(List<TabEntry> list) {
        if (list == null || list.isEmpty())
            return;

        ensureLoaded();
        List<TabEntry> tabs = new ArrayList<>();
        for (TabEntry tab : list) {
            // Only entries whose URL is not yet held in memory are added; they are compared with
            // memory, not with each other.
            if (tab.getUrl() != null && !tab.getUrl().isEmpty()
                    && indexOfUrl(tab.getUrl()) < 0) {
                tabs.add(tab);
            }
        }
        if (tabs.isEmpty())
            return;

        if (store.insertTabs(tabs)) {
            // The local list shadows the field, hence this.tabs; memory is extended only after the
            // store accepts the batch.
            this.tabs.addAll(tabs);
        }
    }

    @Override
    public TabEntry getTab(String tabId) {
        if (tabId == null || tabId.isEmpty())
            return null;

        ensureLoaded();
        int ix = indexOfId(tabId);
        return ix >= 0 ? tabs.get(ix) : null;
    }

    @Override
    public List<TabEntry> getTabsFiltered(boolean isPrivate) {
        // Both cases require bit 2; when isPrivate is false, entries with bit 1 are also excluded.
        return filterTabs(2, isPrivate ? 0 : 1);
    }

    @Override
    public void ensureTabsLoaded() {
        ensureLoaded();
    }

    public final void deleteUnusedFiles() {
        ensureLoaded();
        // Collects the file name of every tab's path over a snapshot of the list.
        List<TabEntry> copy = new ArrayList<>(tabs);
        Set<String> set = new HashSet<>();
        for (TabEntry tab : copy) {
            String name = FileUtils2.getFileName(tab.getFilePath());
            if (name != null && !name.isEmpty()) {
                set.add(name);
            }
        }

        File[] files = new File(cacheDir).listFiles();
        if (files == null || files.length == 0)
            return;

        // Any file in cacheDir whose name no tab uses is deleted, whatever created it.
        for (File file : files) {
            if (!set.contains(file.getName())) {
                file.delete();
            }
        }
    }

    public final void copyFileToCache(TabEntry tab) {
        String path = tab.getFilePath();
        // Files already under cacheDir, empty paths and missing sources are left alone.
        if (path == null || path.isEmpty() || path.startsWith(cacheDir))
            return;

        File src = new File(path);
        if (!src.exists())
            return;

        // The copy keeps the source file name, and the source file is not removed here.
        File dest = new File(cacheDir, src.getName());
        if (!FileUtils2.copyFile(src, dest)) {
            Timber.w("cannot copy file from %s to %s",
                    path, dest.getAbsolutePath());
            return;
        }
        // The path changes only after a successful copy; on failure the tab keeps its original
        // path.
        tab.setFilePath(dest.getAbsolutePath());
    }

    /**
     * A tab passes when it has every bit of includeFlags and none of excludeFlags, and a zero mask
     * turns its test off. Example: flags 3 with include 2 and exclude 1 has bit 2 but also bit 1,
     * so it is dropped. The result is always a new list.
     */
    public final List<TabEntry> filterTabs(int includeFlags, int excludeFlags) {
        ensureLoaded();
        if (includeFlags == 0 && excludeFlags == 0)
            return new ArrayList<>(tabs);

        List<TabEntry> array = new ArrayList<>();
        for (TabEntry tab : tabs) {
            if (includeFlags != 0 && (tab.getFlags() & includeFlags) != includeFlags)
                continue;
            if (excludeFlags != 0 && (tab.getFlags() & excludeFlags) != 0)
                continue;

            array.add(tab);
        }
        return array;
    }

    public final int indexOfId(String tabId) {
        return indexOfIdFrom(tabId, 0);
    }

    public final int indexOfIdFrom(String tabId, int fromIndex) {
        if (tabId == null || tabId.isEmpty())
            return -1;
        int size = tabs.size();
        for (int i = fromIndex; i < size; ++i) {
            // Null entries are skipped when matching ids.
            if (tabs.get(i) == null)
                continue;

            if (tabId.equals(tabs.get(i).getId()))
                return i;
        }
        return -1;
    }

    public final int indexOfUrl(String url) {
        return indexOfUrlFrom(url, 0);
    }

    public final int indexOfUrlFrom(String url, int fromIndex) {
        if (url == null || url.isEmpty())
            return -1;
        int size = tabs.size();
        for (int i = fromIndex; i < size; ++i) {
            if (url.equals(tabs.get(i).getUrl()))
                return i;
        }
        return -1;
    }

    public final void ensureLoaded() {
        if (loaded) return;
        // The flag is set before loading, so loading runs at most once per instance.
        loaded = true;

        // migrate a leftover index file into the store, then load everything from the store
        loadIndexFile();

        // Clearing and reloading from the store after the migration makes entries from the index
        // file appear in the list.
        tabs.clear();
        tabs.addAll(store.getAllTabs());
    }

    public final void loadIndexFile() {
        File indexed = new File(cacheDir, "00-index.json");
        // Without 00-index.json, the newer of 00-index-a.json and 00-index-b.json, by modification
        // time, is copied into its place, and a tie picks a. Example: a at 500 and b at 700
        // selects b. Both are deleted only after the copy succeeds.
        if (!indexed.isFile()) {
            File a = new File(cacheDir, "00-index-a.json");
            File b = new File(cacheDir, "00-index-b.json");
            long ma = a.isFile() ? a.lastModified() : 0;
            long mb = b.isFile() ? b.lastModified() : 0;
            if (ma != 0 || mb != 0) {
                if (FileUtils2.copyFile(ma >= mb ? a : b, indexed)) {
                    CacheCleaner.deleteRecursively(a);
                    CacheCleaner.deleteRecursively(b);
                }
            }
        }
        if (!indexed.isFile())
            return;

        List<TabEntry> tabs = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(indexed));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line holds one entry; lines that parseEntry returns null for are
                    // skipped.
                    TabEntry tab = TabFileCodec.parseEntry(line.trim());
                    if (tab != null) {
                        tabs.add(tab);
                    }
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            // A read error keeps any entries parsed before it.
            Timber.w(e);
        }
        if (tabs.isEmpty())
            return;
        // the index file is removed only once its entries are stored
        if (store.insertTabs(tabs)) {
            CacheCleaner.deleteRecursively(indexed);
        }
    }
}
