/*
 * Builds BookmarkEditViewModel instances from two providers. Each get() call asks both providers
 * for a HistoryStore and a BookmarkStore and passes them to the constructor in that order.
 */
package app.bookmark.folder;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.bookmark.BookmarkStore;
import app.history.HistoryStore;

public final class BookmarkEditViewModel_Factory implements Factory<BookmarkEditViewModel> {
  public final Provider<HistoryStore> storeProvider;

  public final Provider<BookmarkStore> repositoryProvider;

  public BookmarkEditViewModel_Factory(Provider<HistoryStore> storeProvider,
      Provider<BookmarkStore> repositoryProvider) {
    this.storeProvider = storeProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BookmarkEditViewModel get() {
    // Each call obtains the dependencies anew from the providers and constructs a new view model.
    return newInstance(storeProvider.get(), repositoryProvider.get());
  }

  public static BookmarkEditViewModel_Factory create(Provider<HistoryStore> storeProvider,
      Provider<BookmarkStore> repositoryProvider) {
    return new BookmarkEditViewModel_Factory(storeProvider, repositoryProvider);
  }

  /**
   * The argument order matches the view model constructor, with the history store first.
   */
  public static BookmarkEditViewModel newInstance(HistoryStore store, BookmarkStore repository) {
    return new BookmarkEditViewModel(store, repository);
  }
}
