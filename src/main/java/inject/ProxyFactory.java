/*
 * Supplies a PasswordRepository by passing a Context and ReaderSettings from its two providers to
 * AppModule.provideProxyStore. That method builds an EncryptedPasswordRepository over a new
 * KeyStoreManager, PasswordDatabase and ExcludedDomains list. Because nothing is cached, each get
 * produces a separate repository with its own database object.
 */
package inject;

import android.content.Context;

import app.password.PasswordRepository;
import app.flags.ReaderSettings;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProxyFactory implements Factory<PasswordRepository> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ReaderSettings> settingsProvider;

  public ProxyFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ReaderSettings> settingsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public PasswordRepository get() {
    // The context provider is read before the settings provider on every call.
    return provideProxyStore(module, contextProvider.get(), settingsProvider.get());
  }

  public static ProxyFactory create(AppModule module, Provider<Context> contextProvider,
      Provider<ReaderSettings> settingsProvider) {
    return new ProxyFactory(module, contextProvider, settingsProvider);
  }

  /**
   * Static form for code that already holds a module, context and settings; checkNotNull rejects a
   * null repository with a NullPointerException.
   */
  public static PasswordRepository provideProxyStore(AppModule instance, Context context,
      ReaderSettings settings) {
    return Preconditions.checkNotNull(instance.provideProxyStore(context, settings),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
