/*
 * Supplies the Markwon renderer by passing a Context from its provider to
 * AppModule.provideShortcuts. That method configures table styling, link handling and code
 * colours. Nothing is cached, so every get builds and configures a new Markwon instance.
 */
package inject;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import io.noties.markwon.Markwon;

public final class ShortcutFactory implements Factory<Markwon> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public ShortcutFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Markwon get() {
    return provideShortcuts(module, contextProvider.get());
  }

  public static ShortcutFactory create(AppModule module, Provider<Context> contextProvider) {
    return new ShortcutFactory(module, contextProvider);
  }

  /**
   * Static form that skips the Provider; a null Markwon from the module is rejected with a
   * NullPointerException.
   */
  public static Markwon provideShortcuts(AppModule instance,
      Context context) {
    return Preconditions.checkNotNull(instance.provideShortcuts(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
