/*
 * Callback that acts on an OfflineFragment; its nested Factory creates instances.
 */
package app.offline.pages;

public interface PageEventListener {
    interface Factory {
        PageEventListener create();
    }

    void handleAction(OfflineFragment f);
}
