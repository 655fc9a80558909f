/*
 * Dagger factory that builds a BookmarkViewModel from a HistoryStore and a BookmarkStore, each
 * taken from its Provider. create wraps the two providers, and get pulls both dependencies and
 * passes them to newInstance.
 */
package app.bookmark2;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.bookmark.BookmarkStore;
import app.history.HistoryStore;

public final class BookmarkViewModelFactory implements Factory<BookmarkViewModel> {
  public final Provider<HistoryStore> historyStoreProvider;

  public final Provider<BookmarkStore> bookmarkStoreProvider;

  public BookmarkViewModelFactory(Provider<HistoryStore> historyStoreProvider,
      Provider<BookmarkStore> bookmarkStoreProvider) {
    this.historyStoreProvider = historyStoreProvider;
    this.bookmarkStoreProvider = bookmarkStoreProvider;
  }

  public static BookmarkViewModelFactory create(Provider<HistoryStore> historyStoreProvider,
      Provider<BookmarkStore> bookmarkStoreProvider) {
    return new BookmarkViewModelFactory(historyStoreProvider, bookmarkStoreProvider);
  }

  public static BookmarkViewModel newInstance(HistoryStore historyStore,
      BookmarkStore bookmarkRepository) {
    return new BookmarkViewModel(historyStore, bookmarkRepository);
  }

  /**
   * Each call asks both providers again and returns a new view model; the view model itself is not
   * cached here.
   */
  @Override
  public BookmarkViewModel get() {
    return newInstance(historyStoreProvider.get(), bookmarkStoreProvider.get());
  }
}
