/*
 * Dagger factory for TabsViewModel: each get call takes a value from each of the three providers
 * and passes them to the view model constructor. The static create and newInstance helpers build
 * the factory and the view model directly, without going through a factory instance's providers.
 */
package app.tabs4;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.bookmark.BookmarkStore;
import app.flags.ReaderSettings;
import app.history.HistoryStore;

public final class TabsViewModelFactory implements Factory<TabsViewModel> {
    private final Provider<HistoryStore> repositoryProvider;

    private final Provider<BookmarkStore> cacheProvider;

    private final Provider<ReaderSettings> settingsProvider;

    public TabsViewModelFactory(Provider<HistoryStore> repositoryProvider, Provider<BookmarkStore> cacheProvider, Provider<ReaderSettings> settingsProvider) {
        this.repositoryProvider = repositoryProvider;
        this.cacheProvider = cacheProvider;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Builds a new TabsViewModel on every call; no instance is cached here.
     */
    @Override
    public TabsViewModel get() {
        return newInstance(repositoryProvider.get(), cacheProvider.get(), settingsProvider.get());
    }

    public static TabsViewModelFactory create(Provider<HistoryStore> repositoryProvider, Provider<BookmarkStore> cacheProvider, Provider<ReaderSettings> settingsProvider) {
        return new TabsViewModelFactory(repositoryProvider, cacheProvider, settingsProvider);
    }

    public static TabsViewModel newInstance(HistoryStore repository, BookmarkStore cache, ReaderSettings settings) {
        return new TabsViewModel(repository, cache, settings);
    }
}
