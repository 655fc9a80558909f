/*
 * Declares the sync operations a config store exposes: four runs that return errors, a version
 * stamp, and getting and setting the config.
 */
package app.sync.data;

import java.util.List;

import app.sync.SyncError;
import app.sync.storage.SyncingConfig;

public interface SyncSource {
    List<SyncError> getDownloadItems(boolean force);

    SyncingConfig getConfig();
    List<SyncError> getItems(boolean force);
    List<SyncError> getPendingItems(boolean force);
    List<SyncError> getUploadItems(boolean force);
    long getVersion();
    void setConfig(SyncingConfig syncingConfig);
}
