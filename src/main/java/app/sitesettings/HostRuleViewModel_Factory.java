/*
 * Dagger factory that builds HostRuleViewModel from a repository provider and a settings provider.
 * get() asks both providers for values on every call and passes them to newInstance, so each call
 * returns a new ViewModel. create only wraps the two providers in a factory.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class HostRuleViewModel_Factory implements Factory<HostRuleViewModel> {
  public final Provider<SiteRepository> storeProvider;

  public final Provider<ReaderSettings> settingsProvider;

  public HostRuleViewModel_Factory(Provider<SiteRepository> storeProvider,
      Provider<ReaderSettings> settingsProvider) {
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public HostRuleViewModel get() {
    // The providers are queried on each get(), not in the constructor, so values are resolved at
    // build time.
    return newInstance(storeProvider.get(), settingsProvider.get());
  }

  public static HostRuleViewModel_Factory create(Provider<SiteRepository> storeProvider,
      Provider<ReaderSettings> settingsProvider) {
    return new HostRuleViewModel_Factory(storeProvider, settingsProvider);
  }

  public static HostRuleViewModel newInstance(SiteRepository store, ReaderSettings settings) {
    return new HostRuleViewModel(store, settings);
  }
}
