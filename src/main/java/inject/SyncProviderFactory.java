/*
 * Supplies SyncSource by handing a Context and ReaderSettings from its providers to
 * AppModule.provideSyncStorage. That method builds a SyncConfigStore from the settings' file and
 * display names and two paths under "syncing". The settings are read when get runs, so each call
 * reflects the names current at that moment.
 */
package inject;

import android.content.Context;

import app.flags.ReaderSettings;
import app.sync.data.SyncSource;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncProviderFactory implements Factory<SyncSource> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ReaderSettings> settingsProvider;

  public SyncProviderFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ReaderSettings> settingsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SyncSource get() {
    // Context is pulled before settings, and both are pulled again on every call since no instance
    // is kept.
    return provideSyncStorage(module, contextProvider.get(), settingsProvider.get());
  }

  public static SyncProviderFactory create(AppModule module, Provider<Context> contextProvider,
      Provider<ReaderSettings> settingsProvider) {
    return new SyncProviderFactory(module, contextProvider, settingsProvider);
  }

  /**
   * Static form for code that already holds the module, context and settings; checkNotNull turns a
   * null SyncSource into a NullPointerException.
   */
  public static SyncSource provideSyncStorage(AppModule instance, Context context,
      ReaderSettings settings) {
    return Preconditions.checkNotNull(instance.provideSyncStorage(context, settings),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
