/*
 * Dagger Factory that builds a new CookieSettingsViewModel from a SiteRepository and a
 * ReaderSettings. get() asks both providers again on each call and so returns a fresh ViewModel
 * every time. The static newInstance lets code that already holds both dependencies build one
 * directly.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class CookieSettingsViewModelFactory implements Factory<CookieSettingsViewModel> {
    public final Provider<SiteRepository> repositoryProvider;
    public final Provider<ReaderSettings> settingsProvider;

    public CookieSettingsViewModelFactory(Provider<SiteRepository> repositoryProvider,
                                          Provider<ReaderSettings> settingsProvider) {
        this.repositoryProvider = repositoryProvider;
        this.settingsProvider = settingsProvider;
    }

    public static CookieSettingsViewModelFactory create(Provider<SiteRepository> repositoryProvider,
                                                        Provider<ReaderSettings> settingsProvider) {
        return new CookieSettingsViewModelFactory(repositoryProvider, settingsProvider);
    }

    public static CookieSettingsViewModel newInstance(SiteRepository repository, ReaderSettings settings) {
        return new CookieSettingsViewModel(repository, settings);
    }

    @Override
    public CookieSettingsViewModel get() {
        return newInstance(repositoryProvider.get(), settingsProvider.get());
    }
}
