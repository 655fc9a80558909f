/*
 * Dagger Factory that builds a new SiteSettingsViewModel from a SiteRepository and a
 * ReaderSettings. get() asks both providers again on each call and so returns a fresh ViewModel
 * every time. The static newInstance lets callers that already hold both dependencies build one
 * directly.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class SiteSettingsViewModelFactory implements Factory<SiteSettingsViewModel> {
    public final Provider<SiteRepository> repositoryProvider;
    public final Provider<ReaderSettings> settingsProvider;

    public SiteSettingsViewModelFactory(Provider<SiteRepository> repositoryProvider,
                                        Provider<ReaderSettings> settingsProvider) {
        this.repositoryProvider = repositoryProvider;
        this.settingsProvider = settingsProvider;
    }

    public static SiteSettingsViewModelFactory create(Provider<SiteRepository> repositoryProvider,
                                                      Provider<ReaderSettings> settingsProvider) {
        return new SiteSettingsViewModelFactory(repositoryProvider, settingsProvider);
    }

    public static SiteSettingsViewModel newInstance(SiteRepository repository, ReaderSettings settings) {
        return new SiteSettingsViewModel(repository, settings);
    }

    @Override
    public SiteSettingsViewModel get() {
        return newInstance(repositoryProvider.get(), settingsProvider.get());
    }
}
