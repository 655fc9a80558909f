/*
 * Dagger factory that builds a new DataPathProvider on every get call, using the Context the
 * injected provider returns at that moment. newInstance offers the same construction without a
 * provider.
 */
package app.data;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class DataPathProviderFactory implements Factory<DataPathProvider> {
    public final Provider<Context> contextProvider;

    public DataPathProviderFactory(Provider<Context> provider) {
        contextProvider = provider;
    }

    public static DataPathProviderFactory create(Provider<Context> provider) {
        return new DataPathProviderFactory(provider);
    }

    public static DataPathProvider newInstance(Context context) {
        return new DataPathProvider(context);
    }

    @Override
    public DataPathProvider get() {
        return newInstance(contextProvider.get());
    }
}
