/*
 * Dagger factory that builds a SiteZoomViewModel from a SiteRepository provider and a
 * ReaderSettings provider.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class SiteZoomViewModelFactory implements Factory<SiteZoomViewModel> {
  public final Provider<SiteRepository> repositoryProvider;

  public final Provider<ReaderSettings> settingsProvider;

  public SiteZoomViewModelFactory(
      Provider<SiteRepository> repositoryProvider,
      Provider<ReaderSettings> settingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Static helpers that only forward their arguments to the constructors.
   */
  public static SiteZoomViewModelFactory create(
      Provider<SiteRepository> repositoryProvider, Provider<ReaderSettings> settingsProvider) {
    return new SiteZoomViewModelFactory(repositoryProvider, settingsProvider);
  }

  public static SiteZoomViewModel newInstance(
      SiteRepository repository, ReaderSettings settings) {
    return new SiteZoomViewModel(repository, settings);
  }

  @Override
  public SiteZoomViewModel get() {
    // Each call takes a value from each provider and returns a new view model.
    return newInstance(repositoryProvider.get(), settingsProvider.get());
  }
}
