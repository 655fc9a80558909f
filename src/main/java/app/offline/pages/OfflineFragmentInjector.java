/*
 * Sets an OfflineFragment's cacheViewModel field from outside the class.
 */
package app.offline.pages;

public final class OfflineFragmentInjector {
    public static void injectCacheViewModel(OfflineFragment fragment, OfflinePagesViewModel viewModel) {
        fragment.cacheViewModel = viewModel;
    }
}
