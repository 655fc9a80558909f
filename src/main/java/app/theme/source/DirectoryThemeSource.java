/*
 * Maps theme names to subfolders of rootDir. resolveThemePath builds the absolute path,
 * deleteThemeDir removes that folder tree through deleteRecursive, and scanThemes builds a new
 * ThemeInfo list from the subfolders. A null or empty rootDir makes listing return an empty list
 * and deletion return false.
 */
package app.theme.source;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans a root folder where each subdirectory is one theme (its name
 * doubles as the theme's title). Theme lists are sorted by timestamp;
 * recent themes first.
 */
public class DirectoryThemeSource implements ThemeSource {

    public final String rootDir;

    public DirectoryThemeSource(String rootDir) {
        this.rootDir = rootDir;
    }

    @Override
    public boolean deleteTheme(String name) {
        return deleteThemeDir(name);
    }

    @Override
    public List<ThemeInfo> listThemes() {
        return scanThemes();
    }

    /**
     * A missing or null path counts as deleted. Children are removed depth-first, and the first
     * failure returns false and leaves the rest in place. The folder itself is deleted last,
     * because File.delete fails on a directory that is not empty.
     */
    public final boolean deleteRecursive(File path) {
        if ((path == null) || !path.exists())
            return true;
        if (path.isDirectory()) {
            final String[] children = path.list();
            if (children != null && (children.length > 0)) {
                for (int i = 0; i < children.length; i ++) {
                    if (!deleteRecursive(new File(path, children[i])))
                        return false;
                }
            }
        }
        return path.delete();
    }

    public final boolean deleteThemeDir(String name) {
        final String path = resolveThemePath(name);
        if (path == null)
            return false;
        return deleteRecursive(new File(path));
    }

    public final String resolveThemePath(String name) {
        if ((rootDir == null) || rootDir.isEmpty())
            return null;
        // Without this check, new File(rootDir, "") would point at rootDir itself, and a delete
        // would then remove every theme.
        if ((name == null) || name.isEmpty())
            return null;
        return new File(rootDir, name).getAbsolutePath();
    }

    public final List<ThemeInfo> scanThemes() {
        final List<ThemeInfo> themes = new ArrayList<>();
        if ((rootDir == null) || rootDir.isEmpty())
            return themes;

        final File parent = new File(rootDir);
        if (!parent.exists())
            return themes;

        final File[] items = parent.listFiles();
        if ((items == null) || (items.length == 0))
            return themes;

        // scan items;
        ThemeInfo themeInfo;
        for (int i = 0; i < items.length; i ++) {
            final File f = items[i];
            // Plain files in rootDir are skipped; only folders become themes.
            if (f.isDirectory()) {
                // add theme item; name as title
                themeInfo = new ThemeInfo(f.getName(), f.getName(), f.lastModified());
                themes.add(themeInfo);
            }
        }

        // sort themes by timestamp;
        Collections.sort(themes, (l, r) -> {
            // Newest first. For example timestamps 5 and 9 put 9 first; equal timestamps return 0,
            // and since Collections.sort is stable, they keep their listing order.
            return l.getTimestamp() == r.getTimestamp() ? 0 : l.getTimestamp() > r.getTimestamp() ? -1: 1;
        });

        return themes;
    }
}
