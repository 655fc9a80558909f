/*
 * Supplies ProxyManager through AppModule.provideProxyConfig, using a Context from its provider.
 * Each get creates a new ProxyConfig and loads proxy/config.txt again, so changes written to that
 * file appear in managers made by later calls.
 */
package inject;

import android.content.Context;

import k.a.z.proxy.ProxyManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProxyConfigFactory implements Factory<ProxyManager> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public ProxyConfigFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProxyManager get() {
    return provideProxyConfig(module, contextProvider.get());
  }

  public static ProxyConfigFactory create(AppModule module, Provider<Context> contextProvider) {
    return new ProxyConfigFactory(module, contextProvider);
  }

  /**
   * Static form usable without a Provider; a null from the module becomes a NullPointerException
   * with this message via checkNotNull.
   */
  public static ProxyManager provideProxyConfig(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideProxyConfig(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
