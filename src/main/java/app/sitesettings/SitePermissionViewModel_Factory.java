/*
 * A Dagger factory that builds SitePermissionViewModel from a SiteRepository and a ReaderSettings.
 * get asks both providers on every call and passes the results to newInstance, so each call
 * returns a new view model. The static create and newInstance build the factory or the view model
 * directly.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class SitePermissionViewModel_Factory implements Factory<SitePermissionViewModel> {
  public final Provider<SiteRepository> repoProvider;

  public final Provider<ReaderSettings> settingsProvider;

  public SitePermissionViewModel_Factory(Provider<SiteRepository> repoProvider,
      Provider<ReaderSettings> settingsProvider) {
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SitePermissionViewModel get() {
    // The view model keeps whatever instances the providers hand out at this moment.
    return newInstance(repoProvider.get(), settingsProvider.get());
  }

  public static SitePermissionViewModel_Factory create(Provider<SiteRepository> repoProvider,
      Provider<ReaderSettings> settingsProvider) {
    return new SitePermissionViewModel_Factory(repoProvider, settingsProvider);
  }

  public static SitePermissionViewModel newInstance(SiteRepository repo, ReaderSettings settings) {
    return new SitePermissionViewModel(repo, settings);
  }
}
