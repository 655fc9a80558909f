/*
 * Contract for one synced data set: push, pull, full sync, last push time.
 */
package app.sync;

public interface Sync {

    long lastPushedTime();

    SyncError pullForced();

    SyncError pushForced();

    SyncError pullMerged();

    SyncError sync();
}
