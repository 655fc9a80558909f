package app.sitesettings;

import f.a.d_2;

import h.a.a;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

/**
 * Builds HostToggleViewModel from store and settings providers, with a new instance on each get.
 */
public final class HostToggleViewModel_Factory implements d_2<HostToggleViewModel> {
  public final a<SiteRepository> storeProvider;

  public final a<ReaderSettings> settingsProvider;

  public HostToggleViewModel_Factory(a<SiteRepository> storeProvider,
      a<ReaderSettings> settingsProvider) {
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public HostToggleViewModel get() {
    // Both providers are resolved only when an instance is requested.
    return newInstance(storeProvider.get(), settingsProvider.get());
  }

  public static HostToggleViewModel_Factory create(a<SiteRepository> storeProvider,
      a<ReaderSettings> settingsProvider) {
    return new HostToggleViewModel_Factory(storeProvider, settingsProvider);
  }

  public static HostToggleViewModel newInstance(SiteRepository store, ReaderSettings settings) {
    return new HostToggleViewModel(store, settings);
  }
}
