package app.sitesettings;

import f.a.d_2;

import h.a.a;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

/**
 * Builds HostModeViewModel from its providers, with a new instance on each get.
 */
public final class HostModeViewModel_Factory implements d_2<HostModeViewModel> {
  public final a<SiteRepository> storeProvider;

  public final a<ReaderSettings> settingsProvider;

  public HostModeViewModel_Factory(a<SiteRepository> storeProvider,
      a<ReaderSettings> settingsProvider) {
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public HostModeViewModel get() {
    // The providers are resolved only when get is called.
    return newInstance(storeProvider.get(), settingsProvider.get());
  }

  public static HostModeViewModel_Factory create(a<SiteRepository> storeProvider,
      a<ReaderSettings> settingsProvider) {
    return new HostModeViewModel_Factory(storeProvider, settingsProvider);
  }

  public static HostModeViewModel newInstance(SiteRepository store, ReaderSettings settings) {
    return new HostModeViewModel(store, settings);
  }
}
