/*
 * Supplies ReaderSettings through AppModule.provideSettings, using a Context from its provider.
 * Each get returns a new SettingsImpl backed by the "settings" preference store and its own fresh
 * MemoryStore, so in-memory values are not shared between instances from separate calls.
 */
package inject;

import android.content.Context;

import app.flags.ReaderSettings;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SettingsFactory implements Factory<ReaderSettings> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public SettingsFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ReaderSettings get() {
    return provideSettings(module, contextProvider.get());
  }

  public static SettingsFactory create(AppModule module, Provider<Context> contextProvider) {
    return new SettingsFactory(module, contextProvider);
  }

  /**
   * Static form usable without a Provider; checkNotNull turns a null from the module into a
   * NullPointerException with this message.
   */
  public static ReaderSettings provideSettings(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideSettings(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
