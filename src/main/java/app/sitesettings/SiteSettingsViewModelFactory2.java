/*
 * Dagger factory for SiteSettingsViewModel2 that takes its two dependencies from providers. get
 * reads both providers on every call and builds a new view model each time, while newInstance
 * builds one from objects already in hand.
 */
package app.sitesettings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.flags.ReaderSettings;
import app.site.config.store.SiteRepository;

public final class SiteSettingsViewModelFactory2 implements Factory<SiteSettingsViewModel2> {

    public final Provider<SiteRepository> storeProvider;
    public final Provider<ReaderSettings> settingsProvider;

    public SiteSettingsViewModelFactory2(
            Provider<SiteRepository> storeProvider,
            Provider<ReaderSettings> settingsProvider) {
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
    }

    public static SiteSettingsViewModelFactory2 create(
            Provider<SiteRepository> storeProvider,
            Provider<ReaderSettings> settingsProvider
    ) {
        return new SiteSettingsViewModelFactory2(storeProvider, settingsProvider);
    }

    public static SiteSettingsViewModel2 newInstance(SiteRepository store, ReaderSettings settings) {
        return new SiteSettingsViewModel2(store, settings);
    }

    /**
     * Providers are read at call time, not when the factory is created.
     */
    @Override
    public SiteSettingsViewModel2 get() {
        return newInstance(
                this.storeProvider.get(),
                this.settingsProvider.get()
        );
    }
}
