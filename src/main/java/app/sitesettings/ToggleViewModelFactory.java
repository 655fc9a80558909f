/*
 * Builds a ToggleViewModel from providers of a site repository and reader settings, following the
 * dagger Factory contract. Each get() asks both providers for an instance and constructs a new
 * view model. create and newInstance are static shortcuts for the two constructors.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

/**
 * Creates toggle view model instances with injected dependencies.
 */
public final class ToggleViewModelFactory implements Factory<ToggleViewModel> {
    public final Provider<SiteRepository> repositoryProvider;
    public final Provider<ReaderSettings> settingsProvider;

    public ToggleViewModelFactory(Provider<SiteRepository> repositoryProvider, Provider<ReaderSettings> settingsProvider) {
        this.repositoryProvider = repositoryProvider;
        this.settingsProvider = settingsProvider;
    }

    public static ToggleViewModelFactory create(Provider<SiteRepository> repositoryProvider, Provider<ReaderSettings> settingsProvider) {
        return new ToggleViewModelFactory(repositoryProvider, settingsProvider);
    }

    public static ToggleViewModel newInstance(SiteRepository repository, ReaderSettings settings) {
        return new ToggleViewModel(repository, settings);
    }

    @Override
    public ToggleViewModel get() {
        // Nothing is cached, so every call returns a new view model.
        return newInstance(repositoryProvider.get(), settingsProvider.get());
    }
}
