package app.bookmark2;

import f.a.d_2;

import h.a.a;

import app.bookmark.BookmarkStore;
import app.history.HistoryStore;

/**
 * Provider for BookmarkViewModel. Each get() pulls fresh HistoryStore and BookmarkStore instances
 * from their providers and builds a new view model.
 */
public final class BookmarkViewModelFactory implements d_2<BookmarkViewModel> {
  public final a<HistoryStore> historyStoreProvider;

  public final a<BookmarkStore> bookmarkStoreProvider;

  public BookmarkViewModelFactory(a<HistoryStore> historyStoreProvider,
      a<BookmarkStore> bookmarkStoreProvider) {
    this.historyStoreProvider = historyStoreProvider;
    this.bookmarkStoreProvider = bookmarkStoreProvider;
  }

  public static BookmarkViewModelFactory create(a<HistoryStore> historyStoreProvider,
      a<BookmarkStore> bookmarkStoreProvider) {
    return new BookmarkViewModelFactory(historyStoreProvider, bookmarkStoreProvider);
  }

  /**
   * Builds the view model directly from given stores without going through providers.
   */
  public static BookmarkViewModel newInstance(HistoryStore historyStore,
      BookmarkStore bookmarkRepository) {
    return new BookmarkViewModel(historyStore, bookmarkRepository);
  }

  @Override
  public BookmarkViewModel get() {
    return newInstance(historyStoreProvider.get(), bookmarkStoreProvider.get());
  }
}
