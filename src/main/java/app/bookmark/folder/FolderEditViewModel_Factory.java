/*
 * Dagger factory that builds a FolderEditViewModel from a BookmarkStore provider. get() calls
 * provider.get() and creates a new ViewModel each time it is called.
 */
package app.bookmark.folder;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.bookmark.BookmarkStore;

public final class FolderEditViewModel_Factory implements Factory<FolderEditViewModel> {
    public final Provider<BookmarkStore> repositoryProvider;

    public FolderEditViewModel_Factory(Provider<BookmarkStore> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public FolderEditViewModel get() {
        return newInstance(repositoryProvider.get());
    }

    public static FolderEditViewModel_Factory create(Provider<BookmarkStore> repositoryProvider) {
        return new FolderEditViewModel_Factory(repositoryProvider);
    }

    public static FolderEditViewModel newInstance(BookmarkStore repository) {
        return new FolderEditViewModel(repository);
    }
}
