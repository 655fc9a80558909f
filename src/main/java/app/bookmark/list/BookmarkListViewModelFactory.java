/*
 * A Dagger factory builds BookmarkListViewModel from a BookmarkStore provider and a ReaderSettings
 * provider. get() takes a value from each provider on every call, while newInstance builds
 * directly from values already at hand.
 */
package app.bookmark.list;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.bookmark.BookmarkStore;
import app.flags.ReaderSettings;

public final class BookmarkListViewModelFactory implements Factory<BookmarkListViewModel> {
    public final Provider<BookmarkStore> bookmarkRepositoryProvider;
    public final Provider<ReaderSettings> userPreferencesProvider;

    public BookmarkListViewModelFactory(Provider<BookmarkStore> bookmarkRepositoryProvider, Provider<ReaderSettings> userPreferencesProvider) {
        this.bookmarkRepositoryProvider = bookmarkRepositoryProvider;
        this.userPreferencesProvider = userPreferencesProvider;
    }

    public static BookmarkListViewModelFactory create(Provider<BookmarkStore> bookmarkRepositoryProvider, Provider<ReaderSettings> userPreferencesProvider) {
        return new BookmarkListViewModelFactory(bookmarkRepositoryProvider, userPreferencesProvider);
    }

    public static BookmarkListViewModel newInstance(BookmarkStore bookmarkStore, ReaderSettings readerSettings) {
        return new BookmarkListViewModel(bookmarkStore, readerSettings);
    }

    @Override
    public BookmarkListViewModel get() {
        // Whether each call gets a new or a shared store and settings object depends on how the
        // providers are bound.
        return newInstance(this.bookmarkRepositoryProvider.get(), this.userPreferencesProvider.get());
    }
}
