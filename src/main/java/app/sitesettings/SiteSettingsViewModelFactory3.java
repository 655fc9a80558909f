/*
 * Dagger factory that builds a SiteSettingsViewModel3 from a SiteRepository provider and a
 * ReaderSettings provider.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class SiteSettingsViewModelFactory3 implements Factory<SiteSettingsViewModel3> {
  public final Provider<SiteRepository> repositoryProvider;

  public final Provider<ReaderSettings> settingsProvider;

  public SiteSettingsViewModelFactory3(
      Provider<SiteRepository> repositoryProvider,
      Provider<ReaderSettings> settingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Static helpers let callers build the factory or a view model without calling the constructors;
   * both only forward their arguments.
   */
  public static SiteSettingsViewModelFactory3 create(
      Provider<SiteRepository> repositoryProvider, Provider<ReaderSettings> settingsProvider) {
    return new SiteSettingsViewModelFactory3(repositoryProvider, settingsProvider);
  }

  public static SiteSettingsViewModel3 newInstance(
      SiteRepository repository, ReaderSettings settings) {
    return new SiteSettingsViewModel3(repository, settings);
  }

  @Override
  public SiteSettingsViewModel3 get() {
    // Each call takes a dependency from each provider and builds a new view model from them.
    return newInstance(repositoryProvider.get(), settingsProvider.get());
  }
}
