/*
 * A Dagger factory for SiteToggleViewModel. get pulls a SiteRepository and a ReaderSettings from
 * the providers on each call and hands them to newInstance, so every call builds a new view model.
 * The static create and newInstance let generated code build the factory or the view model
 * directly.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class SiteToggleViewModel_Factory implements Factory<SiteToggleViewModel> {
  public final Provider<SiteRepository> repoProvider;

  public final Provider<ReaderSettings> settingsProvider;

  public SiteToggleViewModel_Factory(Provider<SiteRepository> repoProvider,
      Provider<ReaderSettings> settingsProvider) {
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SiteToggleViewModel get() {
    // The view model keeps the instances the providers return at this moment.
    return newInstance(repoProvider.get(), settingsProvider.get());
  }

  public static SiteToggleViewModel_Factory create(Provider<SiteRepository> repoProvider,
      Provider<ReaderSettings> settingsProvider) {
    return new SiteToggleViewModel_Factory(repoProvider, settingsProvider);
  }

  public static SiteToggleViewModel newInstance(SiteRepository repo, ReaderSettings settings) {
    return new SiteToggleViewModel(repo, settings);
  }
}
