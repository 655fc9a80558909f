package app.offline.pages;

import f.a.d_2;

import h.a.a;

import app.download.store.DownloadList;

/**
 * Provider-backed factory that creates a new view model on each get call instead of caching one.
 */
public final class OfflinePagesViewModelFactory implements d_2<OfflinePagesViewModel> {
    public final a<DownloadList> provider;

    public OfflinePagesViewModelFactory(a<DownloadList> provider) {
        this.provider = provider;
    }

    @Override
    public OfflinePagesViewModel get() {
        // The repository is fetched from the provider at call time, not when the factory is built.
        return newInstance(provider.get());
    }

    public static OfflinePagesViewModelFactory create(a<DownloadList> provider) {
        return new OfflinePagesViewModelFactory(provider);
    }

    public static OfflinePagesViewModel newInstance(DownloadList repository) {
        return new OfflinePagesViewModel(repository);
    }
}
