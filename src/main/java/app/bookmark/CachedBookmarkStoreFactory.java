/*
 * Dagger factory that builds a new CachedBookmarkStore on each get() from the BookmarkDataSource
 * its provider supplies; newInstance builds one directly.
 */
package app.bookmark;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class CachedBookmarkStoreFactory implements Factory<CachedBookmarkStore> {
    public final Provider<BookmarkDataSource> provider;

    public CachedBookmarkStoreFactory(final Provider<BookmarkDataSource> provider) {
        this.provider = provider;
    }

    public static CachedBookmarkStoreFactory create(final Provider<BookmarkDataSource> provider) {
        return new CachedBookmarkStoreFactory(provider);
    }

    public static CachedBookmarkStore newInstance(final BookmarkDataSource bookmarkDataSource) {
        return new CachedBookmarkStore(bookmarkDataSource);
    }

    @Override
    public CachedBookmarkStore get() {
        // Calls provider.get() every time, so each store gets whatever data source the provider
        // returns at that moment.
        return newInstance(provider.get());
    }
}
