/*
 * Supplies all offline pages and answers a boolean per-entry check.
 */
package app.download.store;

import app.data.model.OfflinePage;

import java.util.List;

public interface DownloadSource {
    boolean isAvailable(OfflinePage entry);

    List<OfflinePage> loadAll();
}
