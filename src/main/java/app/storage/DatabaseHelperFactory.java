package app.storage;

import android.content.Context;

import f.a.d_2;

/**
 * Builds a new DatabaseHelper for each get() call, taking the context from the injected provider.
 */
public final class DatabaseHelperFactory implements d_2<DatabaseHelper> {
    public final h.a.a<Context> contextProvider;

    public DatabaseHelperFactory(h.a.a<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static DatabaseHelperFactory create(h.a.a<Context> contextProvider) {
        return new DatabaseHelperFactory(contextProvider);
    }

    /**
     * Returns a new helper on every call; the helpers still share one static connection.
     */
    public static DatabaseHelper provide(Context context) {
        return new DatabaseHelper(context);
    }

    @Override
    public DatabaseHelper get() {
        return provide(contextProvider.get());
    }
}
