package app.bookmark.list;

import f.a.d_2;

import h.a.a;

import app.bookmark.BookmarkStore;
import app.flags.ReaderSettings;

/**
 * This is a provider-based factory. Each call to get() builds a new view model from the current
 * store and settings that the providers supply.
 */
public final class BookmarkListViewModelFactory implements d_2<BookmarkListViewModel> {
    public final a<BookmarkStore> bookmarkRepositoryProvider;
    public final a<ReaderSettings> userPreferencesProvider;

    public BookmarkListViewModelFactory(a<BookmarkStore> bookmarkRepositoryProvider, a<ReaderSettings> userPreferencesProvider) {
        this.bookmarkRepositoryProvider = bookmarkRepositoryProvider;
        this.userPreferencesProvider = userPreferencesProvider;
    }

    public static BookmarkListViewModelFactory create(a<BookmarkStore> bookmarkRepositoryProvider, a<ReaderSettings> userPreferencesProvider) {
        return new BookmarkListViewModelFactory(bookmarkRepositoryProvider, userPreferencesProvider);
    }

    public static BookmarkListViewModel newInstance(BookmarkStore bookmarkStore, ReaderSettings readerSettings) {
        return new BookmarkListViewModel(bookmarkStore, readerSettings);
    }

    /**
     * Nothing is cached here, so every call returns a fresh instance.
     */
    @Override
    public BookmarkListViewModel get() {
        return newInstance(this.bookmarkRepositoryProvider.get(), this.userPreferencesProvider.get());
    }
}
