/*
 * Dagger factory for OfflinePagesViewModel. get pulls a DownloadList from the provider on every
 * call and builds a new view model through newInstance, which can also be called directly with a
 * repository.
 */
package app.offline.pages;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.download.store.DownloadList;

public final class OfflinePagesViewModelFactory implements Factory<OfflinePagesViewModel> {
    public final Provider<DownloadList> provider;

    public OfflinePagesViewModelFactory(Provider<DownloadList> provider) {
        this.provider = provider;
    }

    @Override
    public OfflinePagesViewModel get() {
        return newInstance(provider.get());
    }

    public static OfflinePagesViewModelFactory create(Provider<DownloadList> provider) {
        return new OfflinePagesViewModelFactory(provider);
    }

    public static OfflinePagesViewModel newInstance(DownloadList repository) {
        return new OfflinePagesViewModel(repository);
    }
}
