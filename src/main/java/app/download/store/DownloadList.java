/*
 * Loadable, searchable list of offline pages that also supports removing entries.
 */
package app.download.store;

import app.data.model.OfflinePage;

import java.util.List;

public interface DownloadList {
    List<OfflinePage> load(boolean cached);

    List<OfflinePage> search(String keyword);

    boolean remove(OfflinePage entry);
}
