/*
 * Keeps an in-memory, newest-first copy of the entries a DownloadSource supplies. The copy is
 * filled lazily on the first load or search, and an uncached load refills it in place. remove
 * calls the source first and drops the matching entry from the copy only when that call returns
 * true, so the copy tracks the source without reloading.
 */
package app.download.store;

import app.data.model.OfflinePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CachedDownloadList implements DownloadList {
    public final DownloadSource source;
    /**
     * Null until the first load. After that the same list object is reused and returned, so
     * callers holding it see later refills and removals.
     */
    public List<OfflinePage> cache;

    public CachedDownloadList(DownloadSource source) {
        this.source = source;
    }

    @Override
    public boolean remove(OfflinePage entry) {
        if (!source.isAvailable(entry)) {
            return false;
        }
        if (cache == null) {
            return true;
        }
        // Scans from the end and stops after the first entry whose URI string matches; an entry
        // with a null URI string never matches.
        for (int pos = cache.size() - 1; pos >= 0; pos--) {
            if (entry.getUriString() != null && entry.getUriString().equals(cache.get(pos).getUriString())) {
                cache.remove(pos);
                break;
            }
        }
        return true;
    }

    @Override
    public List<OfflinePage> search(String keyword) {
        List<OfflinePage> filtered = new ArrayList<>();
        if (cache == null) {
            load(false);
        }
        if (cache != null) {
            for (OfflinePage it : cache) {
                if (it.getName().contains(keyword)) {
                    filtered.add(it);
                }
            }
        }
        return filtered;
    }

    @Override
    public List<OfflinePage> load(boolean cached) {
        if (cached && cache != null) {
            return cache;
        }
        if (cache == null) {
            cache = new ArrayList<>();
        } else {
            cache.clear();
        }
        cache.addAll(source.loadAll());
        sortNewestFirst();
        return cache;
    }

    public final void sortNewestFirst() {
        if (cache == null || cache.size() <= 1) {
            return;
        }
        Collections.sort(cache, (lhs, rhs) -> {
            if (lhs.getLastModified() == rhs.getLastModified()) {
                return 0;
            }
            return lhs.getLastModified() > rhs.getLastModified() ? -1 : 1;
        });
    }
}
