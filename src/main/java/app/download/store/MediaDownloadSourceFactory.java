/*
 * Dagger factory for MediaDownloadSource: create wraps a Context provider, and each get pulls a
 * context and builds a new source, whose constructor keeps only the application context.
 */
package app.download.store;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaDownloadSourceFactory implements Factory<MediaDownloadSource> {
    public final Provider<Context> contextProvider;

    public MediaDownloadSourceFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static MediaDownloadSourceFactory create(Provider<Context> contextProvider) {
        return new MediaDownloadSourceFactory(contextProvider);
    }

    /**
     * Lets callers that already hold a context build the source directly.
     */
    public static MediaDownloadSource newInstance(Context appCtx) {
        return new MediaDownloadSource(appCtx);
    }

    @Override
    public MediaDownloadSource get() {
        return newInstance(contextProvider.get());
    }
}
