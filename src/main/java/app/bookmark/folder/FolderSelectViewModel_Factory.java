/*
 * Builds FolderSelectViewModel instances, asking the provider for a BookmarkStore on each get()
 * call.
 */
package app.bookmark.folder;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.bookmark.BookmarkStore;

public final class FolderSelectViewModel_Factory implements Factory<FolderSelectViewModel> {
  public final Provider<BookmarkStore> repositoryProvider;

  public FolderSelectViewModel_Factory(Provider<BookmarkStore> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FolderSelectViewModel get() {
    // Each call gets the store from the provider again and constructs a new view model.
    return newInstance(repositoryProvider.get());
  }

  public static FolderSelectViewModel_Factory create(Provider<BookmarkStore> repositoryProvider) {
    return new FolderSelectViewModel_Factory(repositoryProvider);
  }

  public static FolderSelectViewModel newInstance(BookmarkStore repository) {
    return new FolderSelectViewModel(repository);
  }
}
