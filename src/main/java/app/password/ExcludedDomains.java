/*
 * Keeps a set of URL authorities for which passwords are refused, and persists it to the file at
 * filePath as one authority per line. setExcluded changes the set in memory and reports whether it
 * changed, so callers save only on a change. load replaces the set with the file's contents.
 */
package app.password;

import app.browser.url.UrlHelper;
import app.util2.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ExcludedDomains {
    public final HashSet<String> excludedDomains = new HashSet<>();
    public final String filePath;

    public ExcludedDomains(final String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("filePath == null || filePath.isEmpty()");
        }

        this.filePath = filePath;
    }

    public void save() {
        // A path with no parent directory returns without writing anything.
        final File parent = new File(filePath).getParentFile();
        if (parent == null) {
            return;
        }

        if (!parent.exists()) {
            parent.mkdirs();
        }

        final File file = new File(filePath);
        final List<String> exclude = new ArrayList<>(excludedDomains);
        FileUtils2.writeLines(file, exclude);
    }

    public boolean allows(final String url, final boolean autoExclude) {
        final String domain = UrlHelper.instance.getAuthority(url);
        // Matching uses the authority only, so every path on one host shares a single entry.
        if (excludedDomains.contains(domain)) {
            return false;
        }
        return autoExclude;
    }


    public void load() {
        // Clearing first means the set stays empty when readLines returns null.
        excludedDomains.clear();

        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        final List<String> excludes = FileUtils2.readLines(new File(this.filePath));
        if (excludes == null) {
            return;
        }

        excludedDomains.addAll(excludes);
    }

    public boolean setExcluded(final String url, final boolean shouldExclude) {
        final String domain = UrlHelper.instance.getAuthority(url);
        // changed is true only when the requested state differs from the current one; repeating a
        // call returns false.
        final boolean changed = shouldExclude != excludedDomains.contains(domain);
        if (!changed) {
            return false;
        }

        if (shouldExclude) {
            excludedDomains.add(domain);
        } else {
            excludedDomains.remove(domain);
        }

        return true;
    }
}
