/*
 * Dagger factory for CachedDownloadList: create wraps a DownloadSource provider, and each get
 * pulls a source from it and builds a new list, so nothing here reuses an instance.
 */
package app.download.store;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CachedDownloadListFactory implements Factory<CachedDownloadList> {
    public final Provider<DownloadSource> sourceProvider;

    public CachedDownloadListFactory(Provider<DownloadSource> sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    public static CachedDownloadListFactory create(Provider<DownloadSource> sourceProvider) {
        return new CachedDownloadListFactory(sourceProvider);
    }

    /**
     * Lets callers that already hold a source build the list directly.
     */
    public static CachedDownloadList newInstance(DownloadSource source) {
        return new CachedDownloadList(source);
    }

    @Override
    public CachedDownloadList get() {
        return newInstance(sourceProvider.get());
    }
}
