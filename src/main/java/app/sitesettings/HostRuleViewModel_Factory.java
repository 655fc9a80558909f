package app.sitesettings;

import f.a.d_2;

import h.a.a;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

/**
 * Builds HostRuleViewModel from its two providers. A new view model is made on every get call.
 */
public final class HostRuleViewModel_Factory implements d_2<HostRuleViewModel> {
  public final a<SiteRepository> storeProvider;

  public final a<ReaderSettings> settingsProvider;

  public HostRuleViewModel_Factory(a<SiteRepository> storeProvider,
      a<ReaderSettings> settingsProvider) {
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public HostRuleViewModel get() {
    // The providers are queried at get time, not at construction.
    return newInstance(storeProvider.get(), settingsProvider.get());
  }

  public static HostRuleViewModel_Factory create(a<SiteRepository> storeProvider,
      a<ReaderSettings> settingsProvider) {
    return new HostRuleViewModel_Factory(storeProvider, settingsProvider);
  }

  public static HostRuleViewModel newInstance(SiteRepository store, ReaderSettings settings) {
    return new HostRuleViewModel(store, settings);
  }
}
